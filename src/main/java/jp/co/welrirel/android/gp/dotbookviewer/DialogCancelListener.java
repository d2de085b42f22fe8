/*
 * When the seek dialog is cancelled rather than answered, clears its showing flag and unlocks
 * input, so no page jump happens and touches work again.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final LaplaceViewer viewer;

    /*package*/ DialogCancelListener(LaplaceViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        LaplaceViewer.clearSeekDialogShowing(viewer);
        LaplaceViewer.unlockInput(viewer);
    }
}
