package jp.co.welrirel.android.gp.dotbookviewer;

import android.content.DialogInterface;

final class DialogChoiceListener implements DialogInterface.OnClickListener {
    final LaplaceViewer viewer;

    /*package*/ DialogChoiceListener(LaplaceViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // The state is reset before acting so the next dialog can open. 0 closes the viewer, 1
        // jumps to the first page, and any other value is ignored.
        LaplaceViewer.clearEndDialogShowing(viewer);
        switch (which) {
        case 0:
            viewer.closeViewer();
            break;
        case 1:
            viewer.showPage(0);
            break;
        }
    }
}
