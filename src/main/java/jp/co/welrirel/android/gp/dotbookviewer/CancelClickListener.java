package jp.co.welrirel.android.gp.dotbookviewer;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    final LaplaceViewer viewer;

    /*package*/ CancelClickListener(LaplaceViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Closes without jumping, then unlocks input as the confirm button does.
        LaplaceViewer.clearSeekDialogShowing(viewer);
        LaplaceViewer.unlockInput(viewer);
    }
}
