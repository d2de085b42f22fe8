/*
 * Turns the visual-setting seek bar into screen brightness on every progress change, and ignores
 * the start and end of a drag.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.widget.SeekBar;

final class VisualSettingSeekListener implements SeekBar.OnSeekBarChangeListener {
    final VisualSetting setting;

    /*package*/ VisualSettingSeekListener(VisualSetting setting) {
        this.setting = setting;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int brightness,
            final boolean fromUser) {
        if (setting.app.laplaceViewer != null) {
            // Progress is divided by 100, so 50 becomes 0.5; 0 or less is raised to 0.01, so
            // brightness is never set to zero.
            float value = brightness / 100.0f;
            if (value <= 0.0f) {
                value = 0.01f;
            }
            setting.app.laplaceViewer.setBrightness(value);
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar arg0) {}

    @Override
    public final void onStopTrackingTouch(final SeekBar arg0) {}
}
