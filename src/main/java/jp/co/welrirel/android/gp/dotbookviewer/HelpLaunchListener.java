package jp.co.welrirel.android.gp.dotbookviewer;

import android.content.Intent;
import android.view.View;

final class HelpLaunchListener implements View.OnClickListener {
    final LaplaceViewer viewer;

    /*package*/ HelpLaunchListener(LaplaceViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public final void onClick(final View v) {
        // suppressStop runs before the help activity starts. The attention dialog is dismissed
        // after the launch is requested.
        LaplaceViewer.suppressStop(viewer);
        final Intent intent = new Intent();
        intent.setClass(viewer, HelpView.class);
        viewer.startActivity(intent);
        viewer.attentionDialog.dismiss();
    }
}
