/*
 * Implements Finishable by showing the viewer's storage-removed notice through showSdRemoved and
 * then logging the call.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

final class SdCardRemovedHandler implements Finishable {
    final LaplaceViewer viewer;

    SdCardRemovedHandler(LaplaceViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public final void finish() {
        viewer.showSdRemoved();
        LaplaceViewer.log.verbose("called showSDRemovedErrorDialog()");
    }
}
