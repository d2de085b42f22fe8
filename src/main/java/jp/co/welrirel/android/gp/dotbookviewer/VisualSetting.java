/*
 * Brightness screen whose seek bar starts at the shared LaplaceViewer's brightness scaled to
 * 0–100. It starts at 50 when there is no viewer or no brightness. Changes go to a
 * VisualSettingSeekListener.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.SeekBar;

public class VisualSetting extends Activity {

	private SeekBar brightnessBar = null;	/*明るさ設定SeekBar*/
	MyApplication app = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vj_visual_setting);
		brightnessBar = (SeekBar)findViewById(R.id.vj_seekbar_brightness);
		app = (MyApplication) getApplication();
		if (app.laplaceViewer != null){
			// -1.0f marks an unset brightness. Otherwise 0.75 becomes progress 75.
			if (app.laplaceViewer.getBrightness() != -1.0f ){
				brightnessBar.setProgress((int) (app.laplaceViewer.getBrightness() * 100));
			}
			else{
				brightnessBar.setProgress(50);
			}
		}else{
			brightnessBar.setProgress(50);
		}
		brightnessBar.setOnSeekBarChangeListener(new VisualSettingSeekListener(this));
	}

}
