package jp.co.welrirel.android.gp.dotbookviewer;

import android.content.DialogInterface;
import jp.co.a.bookformat.DotBookStore;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
    final LaplaceViewer viewer;

    /*package*/ ConfirmClickListener(LaplaceViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        LaplaceViewer.clearSeekDialogShowing(viewer);
        // Jumps only if the chosen page differs from the current one. Input is unlocked either
        // way.
        if ((int)viewer.savedPosition != DotBookStore.currentPosition) {
            viewer.showPage((int)viewer.savedPosition);
        }
        LaplaceViewer.unlockInput(viewer);
    }
}
