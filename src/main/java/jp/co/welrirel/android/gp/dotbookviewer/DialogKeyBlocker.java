/*
 * Key listener for a viewer dialog that consumes the search key by returning true, so the dialog
 * ignores it; every other key returns false and gets default handling.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class DialogKeyBlocker implements DialogInterface.OnKeyListener {
    final LaplaceViewer viewer;

    /*package*/ DialogKeyBlocker(LaplaceViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public final boolean onKey(final DialogInterface dialog,
            final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return false;
    }
}
