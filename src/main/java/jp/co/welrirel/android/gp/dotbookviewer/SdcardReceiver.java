/*
 * Broadcast receiver that tells a Finishable to finish when external media is ejected, removed or
 * badly removed. The activities register it in onResume with the filter from createIntentFilter
 * and unregister it in onPause. Each instance fires its listener at most once. isMediaUnmounted
 * lets callers check the storage state directly.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import jp.co.a.bookformat.Logger;

/**
 * SDカードのアンマウントを検知するためのBroadcastReceiver
 * 取り外しを検知するとコンストラクタの引数のインスタンスを実行する。
 */
public class SdcardReceiver extends BroadcastReceiver {
	private static Logger log = new  Logger (SdcardReceiver.class.getSimpleName());

	private Finishable listener = null;
	/**
	 * Set on the first broadcast, so later ones, such as a removal following an eject, are only
	 * logged.
	 */
	private volatile boolean ejected = false;
	
	/**
	 * インテントフィルターを生成して返す
	 * @return 生成したインテントフィルター
	 */
	public static IntentFilter createIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		// Media broadcasts carry a file: URI as data, and a filter with no data scheme would not
		// match them.
		intentFilter.addDataScheme("file");
		
		return intentFilter;
	}

	/**
	 * 外部ストレージがマウントされていないかどうかを返す。
	 * @return 外部ストレージが読み書き可能・読み取り専用のどちらでもマウントされていなければtrue
	 */
	public static boolean isMediaUnmounted() {
		final String state = Environment.getExternalStorageState();
		
		// True for any state other than the two mounted ones, for example MEDIA_REMOVED or
		// MEDIA_SHARED.
		return (!state.equals(Environment.MEDIA_MOUNTED)
			&& !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)
		);
	}
	
	/**
	 * コンストラクタ
	 * @param listener ejectが検知された際に実行する
	 */
	public SdcardReceiver ( Finishable listener ) {
		this.listener = listener;
	}

	/**
	 * ブロードキャストを受信した時に呼び出されるメソッド
	 * メディアの取り外しを受信した最初の一回だけ、コンストラクタの引数のonRemoved()を実行する。
	 * @param context
	 * @param intent 受信したインテント
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String strAction = intent.getAction();
		// The name is only used in the log line. Any other action leaves it empty but still
		// triggers the listener.
		String strListnerName= "";
		if ( strAction.equals(Intent.ACTION_MEDIA_EJECT) ) {	
			strListnerName = "ACTION_MEDIA_EJECT";
		}else if(strAction.equals(Intent.ACTION_MEDIA_REMOVED)){
			strListnerName = "ACTION_MEDIA_REMOVED";
		}else if(strAction.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)){
			strListnerName = "ACTION_MEDIA_BAD_REMOVAL";
		}
	
	log.warn("SdcardReceiver onReceive("+strListnerName+")");
	
		if(ejected == false){	
			ejected = true;
			log.warn("execute listener.onRemoved()");
			listener.finish();
		}
	}
}
