/*
 * Runs a text search from the search screen's left button: it reads the current field text and
 * calls findText with 1, and does nothing while the application or its viewer is null.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.view.View;

final class LeftSearchClickListener implements View.OnClickListener {
    final search screen;

    /*package*/ LeftSearchClickListener(search screen) {
        this.screen = screen;
    }

    @Override
    public final void onClick(final View v) {
        if (screen.app != null) {
            if (screen.app.laplaceViewer != null) {
                final String searchstring = screen.searchText.getText().toString();
                screen.app.laplaceViewer.findText(searchstring, 1);
            }
        }
    }
}
