/*
 * Stand-in for the virtual-app engine's activity manager constants.
 */
package com.tencent.ados;

import android.app.ActivityManager;

public class _u8ef {
    public static final int _̅ = ActivityManager.START_INTENT_NOT_RESOLVED;
}
