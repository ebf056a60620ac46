/*
 * Forwards report calls to an optional Progress.Listener; with none set, reporting does nothing.
 */
package core.meta.metaapp.common.progress;

import com.tencent.ados.Progress;

public class ProgressReporter {
    private Progress.Listener listener = null;

    public void report() {
        if (listener == null) return;
        listener.onUpdate();
    }

    public void setListener(Progress.Listener listener) {
        this.listener = listener;
    }
}
