/*
 * Steps one page per click and moves the seek bar to match. In horizontal mode it goes back one
 * page and stops at 0. In vertical mode it goes forward, stops at seekMax - 1 and writes the
 * mirrored progress.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.view.View;
import android.widget.SeekBar;
import jp.co.a.bookformat.DotBookStore;

final class PageNavClickListener implements View.OnClickListener {
    final LaplaceViewer viewer;

    PageNavClickListener(LaplaceViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public final void onClick(View v) {
        if (!DotBookStore.isVerticalMode()) {
            if (viewer.savedPosition > 0L) {
                SeekBar seekBar = viewer.seekBar;
                long prev = viewer.savedPosition;
                viewer.savedPosition = prev - 1L;
                seekBar.setProgress((int) (prev - 1L));
            }
        } else {
            // seekMax is used as the page count here, so the last reachable page is seekMax - 1.
            if (viewer.savedPosition < viewer.seekMax - 1) {
                SeekBar seekBar = viewer.seekBar;
                int max = viewer.seekMax - 1;
                long prev = viewer.savedPosition;
                viewer.savedPosition = prev + 1L;
                // Mirrored to match PageSeekBarListener. With pageCount 100 and new page 11,
                // progress is 88. setProgress fires onProgressChanged, which derives the same
                // savedPosition.
                seekBar.setProgress(max - (int) (prev + 1L));
            }
        }
    }
}
