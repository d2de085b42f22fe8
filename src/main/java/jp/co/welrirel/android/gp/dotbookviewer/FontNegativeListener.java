/*
 * Records a refusal from the font question dialog: fontAccepted becomes false before dialogDone is
 * raised, so the answer is already set when the done flag turns true.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.content.DialogInterface;

final class FontNegativeListener implements DialogInterface.OnClickListener {
    final ViewerMessageHandler handler;

    /*package*/ FontNegativeListener(ViewerMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        handler.viewer.fontAccepted = false;
        handler.viewer.dialogDone = true;
    }
}
