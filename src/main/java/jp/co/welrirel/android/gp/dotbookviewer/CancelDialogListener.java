/*
 * When the end dialog is cancelled, only clears its showing flag so it can open again; the current
 * page stays unchanged.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnCancelListener {
    final LaplaceViewer viewer;

    /*package*/ CancelDialogListener(LaplaceViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        LaplaceViewer.clearEndDialogShowing(viewer);
    }
}
