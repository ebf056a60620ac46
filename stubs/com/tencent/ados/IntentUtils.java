/*
 * Stand-in for the virtual-app engine's intent helper: the intent goes to the system as a copy.
 */
package com.tencent.ados;

import android.content.Intent;

public class IntentUtils {

    public static Intent toOutsideIntent(int userId, boolean is64Bit, Intent intent) {
        return new Intent(intent);
    }
}
