/*
 * Debounces two events on the handler's thread with a 500 ms delay. Message 1 sets ready back to
 * true after scheduleReady has cleared it, and message 2 re-renders the viewer's current page.
 * Each schedule call first removes its own pending message, so a burst of calls produces one
 * message 500 ms after the last call.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.os.Handler;
import android.os.Message;

final class DelayedRedrawHandler extends Handler {
    final LaplaceViewer viewer;
    private int delay = 0;
    /**
     * Starts true, so isReady returns true until the first scheduleReady.
     */
    private boolean ready = true;

    public DelayedRedrawHandler(LaplaceViewer viewer) {
        this.viewer = viewer;
        this.delay = 500;
    }

    public final boolean isReady() {
        return this.ready;
    }

    /**
     * isReady stays false for 500 ms after the last call; a pending reset is dropped.
     */
    public final void scheduleReady() {
        this.ready = false;
        this.removeMessages(1);
        Message msg = new Message();
        msg.what = 1;
        this.sendMessageDelayed(msg, delay);
    }

    public final void scheduleRedraw() {
        // Removing the pending message first means only the last request in a burst renders.
        this.removeMessages(2);
        Message msg = new Message();
        msg.what = 2;
        this.sendMessageDelayed(msg, delay);
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                this.ready = true;
                break;
            case 2:
                // The zero move keeps the current position and re-renders it.
                if (viewer.currentPage != null) {
                    viewer.currentPage.changePosAndRedraw(0.0F, 0.0F);
                }
                break;
        }
    }
}
