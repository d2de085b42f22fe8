/*
 * Lets the Preferences screen be closed through Finishable by forwarding finish() to the wrapped
 * Preferences instance.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

final class PreferencesFinisher implements Finishable {
    final Preferences preferences;

    /*package*/ PreferencesFinisher(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public final void finish() {
        this.preferences.finish();
    }
}
