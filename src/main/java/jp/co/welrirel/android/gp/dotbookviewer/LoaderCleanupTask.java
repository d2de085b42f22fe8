package jp.co.welrirel.android.gp.dotbookviewer;

import android.view.View;

final class LoaderCleanupTask implements Runnable {
    final PageLoaderWatchdog poller;

    /*package*/ LoaderCleanupTask(PageLoaderWatchdog poller) {
        this.poller = poller;
    }

    @Override
    public final void run() {
        // Runs on the main thread. Every pageBitmaps element must be non-null, and finishLoading
        // runs only when the array exists.
        poller.viewer.progressView.setVisibility(View.GONE);
        poller.viewer.contentView.setVisibility(View.VISIBLE);
        if (poller.viewer.pageBitmaps != null) {
            for (int i = 0; i < poller.viewer.pageBitmaps.length; i++) {
                poller.viewer.pageBitmaps[i].recycle();
                poller.viewer.pageBitmaps[i] = null;
            }
            poller.viewer.finishLoading();
        }
    }
}
