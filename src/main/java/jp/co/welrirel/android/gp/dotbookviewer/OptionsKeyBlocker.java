/*
 * Key listener for a dialog owned by the viewer that returns true for the search key to consume
 * it; any other key returns false and keeps default dialog handling.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class OptionsKeyBlocker implements DialogInterface.OnKeyListener {
    final LaplaceViewer viewer;

    /*package*/ OptionsKeyBlocker(LaplaceViewer viewer) {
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
