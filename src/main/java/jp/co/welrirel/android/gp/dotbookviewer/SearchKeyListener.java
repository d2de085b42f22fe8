package jp.co.welrirel.android.gp.dotbookviewer;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class SearchKeyListener implements DialogInterface.OnKeyListener {
    final LaplaceViewer viewer;

    SearchKeyListener(LaplaceViewer viewer) {
        this.viewer = viewer;
    }

    // consumes the search key so it cannot dismiss the dialog
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Every other key, back included, goes on to the dialog's default handling.
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
