/*
 * Consumes the search key on a viewer dialog by returning true; all other keys return false,
 * leaving them to the dialog's normal handling.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class ProgressKeyBlocker implements DialogInterface.OnKeyListener {
    final LaplaceViewer viewer;

    /*package*/ ProgressKeyBlocker(LaplaceViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return false;
    }
}
