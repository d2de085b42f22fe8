/*
 * Application subclass holding a shared LaplaceViewer reference, null until assigned, which
 * VisualSetting reads.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.app.Application;

/*
 * アプリ全体の情報を保持するためのアプリケーション
 */
public class MyApplication extends Application {
	LaplaceViewer laplaceViewer = null;
}
