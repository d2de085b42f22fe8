/*
 * Dialog button handler that only raises the viewer's dialogDone flag, whichever button index it
 * receives; no other state changes.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.content.DialogInterface;

final class ViewerConfirmListener implements DialogInterface.OnClickListener {
    final LaplaceViewer viewer;

    /*package*/ ViewerConfirmListener(LaplaceViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        viewer.dialogDone = true;
    }
}
