/*
 * Stand-in for the ad service: unpaid, and no ad is shown.
 */
package core.meta.metaapp.ads;

public class Kkbb {

    // unpaid
    public static boolean CheckMe() {
        return false;
    }

    // no ad shown
    public static boolean Show() {
        return false;
    }
}
