/*
 * Stand-in for the ad service's activity filter: no ad activity is listed.
 */
package core.meta.metaapp.ads;

public class Filter {

    public static boolean check(String className) {
        return false;
    }
}
