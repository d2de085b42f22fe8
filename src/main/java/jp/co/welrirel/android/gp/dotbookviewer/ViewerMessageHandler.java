/*
 * Receives loader progress keyed by the integer "total" in each message's data bundle. Codes of 20
 * and above finish loading: they drop the loader thread, reset store flags, dismiss the progress
 * dialog and restore the page view, and 20 also redraws the saved page. Codes 3, 5 and 6 ask about
 * or report font problems, but only while the dialog with id 0 is showing. Other codes are
 * ignored.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import jp.co.a.bookformat.DotBookStore;

final class ViewerMessageHandler extends Handler {
    final LaplaceViewer viewer;

    /*package*/ ViewerMessageHandler(LaplaceViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public final void handleMessage(final Message message) {
        // A message without "total" reads as 0 and is ignored.
        final int total = message.getData().getInt("total");

        // 2 and 4 pass this test but have no case below; 0, 1 and 7 to 19 match neither branch.
        if (total != 2 && total != 3 && total != 4 && total != 5 && total != 6) {
            if (total >= 20) {
                viewer.loaderThread = null;
                DotBookStore.resetFlags();

                // Only exactly 20 clears the cached page bitmaps and redraws the page at
                // savedPosition.
                if (total == 20) {
                    DotBookStore.clearPageBitmapPages();
                    viewer.showPage((int)viewer.savedPosition);
                }

                if (viewer.dialogShowing) {
                    try {
                        // Dialog ids 0 and 1 both dismiss the progress dialog; a failure is only
                        // logged, so the showing flag is still cleared below.
                        switch (viewer.dialogId) {
                        case 0:
                            viewer.dismissProgress();
                            break;
                        case 1:
                            viewer.dismissProgress();
                            break;
                        default:
                            break;
                        }
                    } catch (Exception e) {
                        LaplaceViewer.log.error("HanleMessage() dialog(" + viewer.dialogId
                                + ") remove failed. (" + e.getMessage() + ")");
                    }
                    LaplaceViewer.log.verbose("removeDialog_v2(" + viewer.dialogId + ")");
                    LaplaceViewer.clearDialogShowing(viewer);

                    // A pending layout is run now; otherwise the screen is allowed to turn off
                    // again.
                    if (viewer.layoutPending) {
                        LaplaceViewer.runPendingLayout(viewer);
                    } else {
                        viewer.layoutPending = false;
                        viewer.allowScreenOff();
                    }
                }

                // The flip view is shown, input unlocked and the progress holder hidden only when
                // a flip view exists.
                if (viewer.currentFlipView != null) {
                    viewer.currentFlipView.setVisibility(View.VISIBLE);
                    LaplaceViewer.unlockInput(viewer);
                    LaplaceViewer.clearConfigChangePending(viewer);
                    DotBookStore.loadBackPageState();

                    // This layout is expected whenever currentFlipView exists.
                    ViewGroup layout = (ViewGroup)viewer.findViewById(R.id.LinearLayoutProgressHolder);
                    layout.setVisibility(View.GONE);
                }

                // Values above 20 also close the viewer.
                if (total > 20) {
                    viewer.finishViewer(false);
                }
            }
        } else if (viewer.dialogShowing && viewer.dialogId == 0) {
            switch (total) {
            case 3:
                // The font question cannot be cancelled, so only its buttons close it, setting
                // fontAccepted and then dialogDone.
                new AlertDialog.Builder(viewer)
                    .setTitle(R.string.vj_font_askuser_dialog_title)
                    .setMessage(R.string.vj_font_askuser_dialog_msg)
                    .setPositiveButton(R.string.vj_font_askuser_dialog_ok,
                            new FontPositiveListener(this))
                    .setNegativeButton(R.string.vj_font_askuser_dialog_no,
                            new FontNegativeListener(this))
                    .setOnKeyListener(
                            new FontDialogKeyBlocker(this))
                    .setCancelable(false).show();
                break;
            case 5:
                LaplaceViewer.showFontDownloadError(viewer);
                break;
            case 6:
                LaplaceViewer.showFontMissingError(viewer);
                break;
            default:
                break;
            }
        }
    }
}
