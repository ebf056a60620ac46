/*
 * Declares Listener, the no-argument callback for progress updates.
 */
package com.tencent.ados;

public class Progress {
    public interface Listener {
        void onUpdate();
    }
}
