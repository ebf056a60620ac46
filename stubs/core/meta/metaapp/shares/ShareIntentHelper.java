/*
 * Stand-in for the share bridge: it takes over no intent.
 */
package core.meta.metaapp.shares;

import android.content.Intent;

public class ShareIntentHelper {

    public static boolean filterShareIntent(Intent intent) {
        return false;
    }
}
