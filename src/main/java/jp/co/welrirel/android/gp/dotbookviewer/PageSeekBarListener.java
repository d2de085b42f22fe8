/*
 * Maps seek bar progress to the viewer's page and shows a 1-based page label in the seek dialog.
 * Horizontal mode uses progress directly; vertical mode mirrors it, so full progress means page 0.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.widget.SeekBar;
import android.widget.TextView;
import jp.co.a.bookformat.DotBookStore;

final class PageSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final LaplaceViewer viewer;

    PageSeekBarListener(LaplaceViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int displayProgress;
        if (!DotBookStore.isVerticalMode()) {
            viewer.savedPosition = progress;
            displayProgress = progress + 1;
        } else {
            // Example: with max 99 and progress 88, savedPosition becomes 11 and the label shows
            // 12.
            displayProgress = seekBar.getMax() - progress + 1;
            viewer.savedPosition = seekBar.getMax() - progress;
        }
        viewer.seekPageText = (TextView) viewer.seekDialogView.findViewById(R.id.vj_dialog_text_progress);
        viewer.seekPageText.setText(Integer.toString(displayProgress) + viewer.pageTotalSuffix);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
