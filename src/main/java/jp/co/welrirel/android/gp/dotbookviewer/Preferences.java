/*
 * Settings screen built from the vj_pref XML, where the font-size and kumi list entries show their
 * current value in their summaries. Summaries are rebuilt from the default shared preferences on
 * every resume. They are rebuilt again whenever one of those two keys changes, through a listener
 * registered in onResume and removed in onPause. Like the other screens, it keeps a SdcardReceiver
 * between resume and pause, swallows the search key and reapplies a saved orientation on start.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import jp.co.a.bookformat.Logger;

public class Preferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private String onValue;
	private String offValue;

	/**
	 * Loaded from string resources in onCreate. onSharedPreferenceChanged compares incoming keys
	 * against these.
	 */
	private String vibratorKey;
	private String fontSizeKey;
	private String rubyKey;
	private String kumiKey;

	private String fontSizeDefault;
	private String kumiDefault;
	private SdcardReceiver sdcardReceiver;
	
	private ListPreference fontSizePref;
	
	private ListPreference kumiPref;

	private static Logger log = new  Logger (Preferences.class.getSimpleName());
	
	/**
	 * 設定画面を生成する
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The XML must be loaded before the findPreference calls below, which otherwise return
		// null.
		addPreferencesFromResource(R.xml.vj_pref);

		onValue = getString(R.string.vj_setting_on);
		offValue = getString(R.string.vj_setting_off);

		vibratorKey = getString(R.string.vj_key_vibrator_setting);
		fontSizeKey = getString(R.string.vj_key_fontsize_setting);
		rubyKey = getString(R.string.vj_key_ruby_setting);
		kumiKey = getString(R.string.vj_key_kumi_setting);

		fontSizeDefault = getString(R.string.vj_menu_fontsize_default);
		kumiDefault = getString(R.string.vj_menu_kumi_default);
		
		// Summary更新用に設定項目を取得
		fontSizePref = (ListPreference)getPreferenceScreen().findPreference(fontSizeKey);
		// Both lookups run once here, so the summary updaters depend on onCreate having run first.
		kumiPref = (ListPreference)getPreferenceScreen().findPreference(kumiKey);
	}

	/**
	 * 検索キー無効化
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the search key. Every other key keeps the default handling.
		switch (keyCode){
			//検索ボタンが押されたときの処理
			case KeyEvent.KEYCODE_SEARCH:
				return true;
			//その他のボタン処理
			default :return super.onKeyDown(keyCode,event);
		}
	}
	
	/**
	 * ポーズ処理
	 */
	@Override
	protected void onPause() {
		if (sdcardReceiver != null) {
			unregisterReceiver(sdcardReceiver);
			sdcardReceiver = null;
			log.verbose("unregistered SdcardReceiver");
		}
		super.onPause();
		// Stops summary updates while paused. onResume re-reads the values to catch up.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * レジューム処理（onCreateの後も呼ばれる）
	 */
	@Override
	protected void onResume() {
		
		// SDカードのアンマウントを検知するためのBroadcastReceiver設定
		if (sdcardReceiver == null){
			sdcardReceiver = new SdcardReceiver(new PreferencesFinisher(Preferences.this));
			registerReceiver(sdcardReceiver, SdcardReceiver.createIntentFilter());
			log.verbose("registered SdcardReceiver");
		}
		super.onResume();

		// The summaries are rebuilt from stored values because changes made while the listener was
		// unregistered never reached it.
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);

		updateFontSizeSummary (pref, fontSizeKey);
		updateKumiSummary (pref, kumiKey);
		
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * 設定が変えられた際の処理（すべての設定項目に対して呼ばれる）
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// Called for every changed key. Only font size and kumi update a summary. Vibrator, ruby
		// and any other keys leave the screen unchanged.
		if (key.equals(vibratorKey)) {
		} else if (key.equals(fontSizeKey)) {
			updateFontSizeSummary (sharedPreferences, key);
		} else if (key.equals(rubyKey)) {
		} else if (key.equals(kumiKey)) {
			updateKumiSummary (sharedPreferences, key);
		}
	}

	/* フォントサイズ設定のSummaryに現在の値を表示する */
    private void updateFontSizeSummary(SharedPreferences sharedPreferences, String key){

        String check;
        
	    // Falls back to the resource default when nothing is stored. The summary is the summary
	    // prefix string followed by that value.
	    check = sharedPreferences.getString(key,fontSizeDefault);
	    
       	fontSizePref.setSummary(getString(R.string.vj_menu_fontsize_summary) + check);
    }
    
	/* 組版設定のSummaryに現在の値を表示する */
    private void updateKumiSummary(SharedPreferences sharedPreferences, String key){

        String check;

	    // Same as font size, with kumiDefault used when the key is unset.
	    check = sharedPreferences.getString(key,kumiDefault);

        kumiPref.setSummary(getString(R.string.vj_menu_kumi_summary) + check);
    }
	
	/**
	 * 起動時処理（最初にonCreate()、次にonStart()の順に呼ばれる）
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
