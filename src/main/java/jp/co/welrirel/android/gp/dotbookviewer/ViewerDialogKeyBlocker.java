/*
 * Consumes the search key on a viewer dialog by returning true straight from the comparison; every
 * other key returns false and keeps default handling.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class ViewerDialogKeyBlocker implements DialogInterface.OnKeyListener {
    final LaplaceViewer viewer;

    /*package*/ ViewerDialogKeyBlocker(LaplaceViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return (keyCode == KeyEvent.KEYCODE_SEARCH);
    }
}
