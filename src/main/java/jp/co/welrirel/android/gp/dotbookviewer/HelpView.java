/*
 * Shows the bundled help page vj_help.html in a WebView that fills the activity's height. The back
 * key first steps back through the WebView's page history. Like the other screens, it watches for
 * storage removal while resumed and reapplies a saved orientation on start.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.co.a.bookformat.Logger;

public class HelpView extends Activity {
	private static Logger log = new  Logger (HelpView.class.getSimpleName());

	private final int matchParent = ViewGroup.LayoutParams.FILL_PARENT;
	private final int wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT;
	private WebView webView = null;
	private SdcardReceiver sdcardReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.loadUrl("file:///android_asset/vj_help.html");
		// Width wraps the content and height matches the parent.
		setContentView(webView, new ViewGroup.LayoutParams(wrapContent, matchParent));
	}

    @Override
    public  boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first, non-repeated back press counts, so holding the key does not rewind
        // several pages. With no history left, the key goes to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
	/**
	 * ポーズ処理
	 */
	@Override
	protected void onPause() {
		// Registered in onResume and removed here, so storage events reach HelpViewFinisher only
		// while the screen is in the foreground.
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
			sdcardReceiver = new SdcardReceiver(new HelpViewFinisher(HelpView.this));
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
		String orientation_stop;
		OrientationHelper helper = new OrientationHelper();
		if (helper.isAutoRotateOn(this)) {
			int orientation = helper.loadSavedOrientation(this);
			orientation_stop = String.valueOf(orientation);
			log.verbose("orientation_stop " + orientation_stop);
			if (orientation != 0) {
				helper.restoreOrientation(this);
			} else {
				helper.resetOrientation(this);
			}
		}
	}
}
