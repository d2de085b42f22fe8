/*
 * Records acceptance from the font question dialog: fontAccepted is set true before dialogDone, so
 * the answer is in place once the done flag turns true.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.content.DialogInterface;

final class FontPositiveListener implements DialogInterface.OnClickListener {
    final ViewerMessageHandler handler;

    /*package*/ FontPositiveListener(ViewerMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        handler.viewer.fontAccepted = true;
        handler.viewer.dialogDone = true;
    }
}
