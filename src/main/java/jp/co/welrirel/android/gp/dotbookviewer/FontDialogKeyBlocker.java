/*
 * Swallows the search key on the font question dialog by returning true; every other key returns
 * false and reaches the dialog's default handling.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class FontDialogKeyBlocker implements DialogInterface.OnKeyListener {
    final ViewerMessageHandler handler;

    /*package*/ FontDialogKeyBlocker(ViewerMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return false;
    }
}
