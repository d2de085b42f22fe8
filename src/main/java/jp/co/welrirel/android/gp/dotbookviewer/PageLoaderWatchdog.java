package jp.co.welrirel.android.gp.dotbookviewer;

final class PageLoaderWatchdog extends Thread {
    final LaplaceViewer viewer;
    private final int[] delays;

    /*package*/ PageLoaderWatchdog(LaplaceViewer viewer, int[] delays) {
        this.viewer = viewer;
        this.delays = delays;
    }

    @Override
    public final void run() {
        // Interrupts are ignored and the stop flag is checked again. A stop request ends the loop,
        // and the cleanup is posted either way.
        while (!viewer.closing) {
            final Thread loaderThread = viewer.loaderThread;
            if (loaderThread != null &&
                loaderThread.getState() != Thread.State.TERMINATED) {
                for (int i = 0; i < delays.length; i++) {
                    // While the loader is alive, one delayed message per entry is queued every 2
                    // s. Each message's what is its index.
                    viewer.pageImageHandler.sendEmptyMessageDelayed(i, delays[i]);
                }
                try { Thread.sleep(2000); } catch (InterruptedException e) {}
            } else {
                LaplaceViewer.markClosing(viewer);
                break;
            }
        }

        // Cleanup touches views, so it is posted to the main handler.
        viewer.plainHandler.post(new LoaderCleanupTask(this));
    }
}
