/*
 * Shows an about screen with a fixed core version string. While resumed, it hands storage-removal
 * events to an AboutFinisher. It reapplies a saved orientation on start.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import jp.co.a.bookformat.Logger;

public class BookViewerAbout extends Activity {
	private static Logger log = new  Logger (BookViewerAbout.class.getSimpleName());

	private SdcardReceiver sdcardReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.vj_about);

		String verStr;

		verStr = "Core7 20110518-1";
		TextView version_core = (TextView) findViewById(R.id.vj_TextViewCoreVersion);
		version_core.setText(verStr);
	}
	
	/**
	 * ポーズ処理
	 */
	@Override
	protected void onPause() {
		// Pairs with registration in onResume, so the receiver is active only while the activity
		// is in the foreground.
		if (sdcardReceiver != null) {
			unregisterReceiver(sdcardReceiver);
			sdcardReceiver = null;
			log.verbose("unregistered SdcardReceiver");
		}
		super.onPause();
	}
	
	/**
	 * レジューム処理
	 */
	@Override
	protected void onResume() {
		// SDカードのアンマウントを検知するためのBroadcastReceiver設定
		if (sdcardReceiver == null){
			// The null check keeps a repeated resume from registering a second receiver.
			sdcardReceiver = new SdcardReceiver(new AboutFinisher(BookViewerAbout.this));
			registerReceiver(sdcardReceiver, SdcardReceiver.createIntentFilter());
			log.verbose("registered SdcardReceiver");
		}
		super.onResume();
	}

	/**
	 * アクティビティ開始処理
	 */
	@Override
	public void onStart() {
		super.onStart();
		// A nonzero saved orientation is restored and zero is reset, but only when auto-rotate is
		// on.
		String orientation_stop;
		OrientationHelper helper = new OrientationHelper();
		if (helper.isAutoRotateOn(this)) {
			int orientation = helper.loadSavedOrientation(this);
			orientation_stop = String.valueOf(orientation);
			log.verbose ("orientation_stop" + orientation_stop);
			if (orientation != 0) {
				helper.restoreOrientation(this);
			} else {
				helper.resetOrientation(this);
			}
		}
	}
}
