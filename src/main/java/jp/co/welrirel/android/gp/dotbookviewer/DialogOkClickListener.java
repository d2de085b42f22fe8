package jp.co.welrirel.android.gp.dotbookviewer;

import android.content.DialogInterface;

final class DialogOkClickListener implements DialogInterface.OnClickListener {
    final LaplaceViewer viewer;

    DialogOkClickListener(LaplaceViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Closes the viewer without checking which button was pressed.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        viewer.closeViewer();
    }
}
