/*
 * Shows a non-cancelable error dialog on the handler's thread, built from a message whose obj is a
 * String array holding the title and then the body. Only message.what 1 attaches a listener that
 * finishes the viewer; any other value leaves the button with a null listener, so OK only closes
 * the dialog.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

final class ErrorDialogHandler extends Handler {
    final LaplaceViewer viewer;

    ErrorDialogHandler(LaplaceViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public final void handleMessage(Message message) {
        DialogInterface.OnClickListener listener = null;
        if (message.what == 1) {
            listener = new ErrorDialogClickListener(this);
        }
        String[] messages = (String[]) message.obj;
        String title = messages[0];
        String body = messages[1];
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(viewer);
            builder.setTitle(title)
                    .setMessage(body)
                    .setPositiveButton(viewer.getString(R.string.vj_error_dialog_default_okbutton), listener)
                    .setCancelable(false)
                    .show();
        } catch (WindowManager.BadTokenException e) {
            // the activity window is no longer available
        }
    }
}
