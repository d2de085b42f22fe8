/*
 * Moves savedPosition one step per click and mirrors it onto the seek bar: horizontal books step
 * up, stopping at seekMax - 1, while vertical books step down to 0 with reversed progress.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.view.View;
import jp.co.a.bookformat.DotBookStore;

final class PageSeekClickListener implements View.OnClickListener {
    final LaplaceViewer viewer;

    /*package*/ PageSeekClickListener(LaplaceViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public final void onClick(final View v) {
        if (!DotBookStore.isVerticalMode()) {
            if (viewer.savedPosition < viewer.seekMax - 1) {
                viewer.seekBar.setProgress((int)++viewer.savedPosition);
            }
        } else {
            // Example: seekMax 10 and position 3 give position 2 and progress 10 - 1 - 2 = 7.
            if (viewer.savedPosition > 0) {
                viewer.seekBar.setProgress(
                    viewer.seekMax - 1 - (int)--viewer.savedPosition);
            }
        }
    }
}
