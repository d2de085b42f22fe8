/*
 * Lets HelpView be closed through Finishable by forwarding finish() to the wrapped HelpView.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

final class HelpViewFinisher implements Finishable {
    final HelpView view;

    /*package*/ HelpViewFinisher(HelpView view) {
        this.view = view;
    }

    @Override
    public final void finish() {
        this.view.finish();
    }
}
