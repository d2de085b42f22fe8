/*
 * Finishes the viewer with finishViewer(false) when the error dialog's button is clicked,
 * whichever button it is.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.content.DialogInterface;

final class ErrorDialogClickListener implements DialogInterface.OnClickListener {
    final ErrorDialogHandler owner;

    ErrorDialogClickListener(ErrorDialogHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.viewer.finishViewer(false);
    }
}
