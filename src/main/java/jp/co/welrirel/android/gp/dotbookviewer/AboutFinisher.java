/*
 * Adapts the about screen to Finishable: finish() simply forwards to the wrapped BookViewerAbout's
 * own finish().
 */
package jp.co.welrirel.android.gp.dotbookviewer;

final class AboutFinisher implements Finishable {
    final BookViewerAbout screen;

    /*package*/ AboutFinisher(BookViewerAbout screen) {
        this.screen = screen;
    }

    @Override
    public final void finish() {
        screen.finish();
    }
}
