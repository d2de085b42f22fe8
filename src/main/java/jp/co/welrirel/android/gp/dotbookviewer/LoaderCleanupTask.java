package jp.co.welrirel.android.gp.dotbookviewer;

import android.view.View;

final class LoaderCleanupTask implements Runnable {
    final PageLoaderWatchdog poller;

    /*package*/ LoaderCleanupTask(PageLoaderWatchdog poller) {
        this.poller = poller;
    }

    @Override
    public final void run() {
        // Runs on the main thread. Every splashBitmaps element must be non-null, and they are
        // recycled only when the array exists.
        poller.viewer.splashImage.setVisibility(View.GONE);
        poller.viewer.progressBar.setVisibility(View.VISIBLE);
        if (poller.viewer.splashBitmaps != null) {
            for (int i = 0; i < poller.viewer.splashBitmaps.length; i++) {
                poller.viewer.splashBitmaps[i].recycle();
                poller.viewer.splashBitmaps[i] = null;
            }
            LaplaceViewer.clearSplashBitmaps(poller.viewer);
        }
    }
}
