/*
 * Runs the full-screen book viewer activity. onCreate opens a GCM session from the launching
 * Intent's extras, finds the content's .book or .tmf, .xml and .png files, and builds three
 * BookView pages inside a ViewFlipper. The first load waits for the first window focus, when
 * initViewer sizes the screen in DotBookStore and startLoading starts the splash thread and
 * DotbookLoadThread. showPage assigns the current, previous and next page to the three views as a
 * ring and reuses bitmaps that are already rendered. The touch, key and trackball handlers share
 * inputLocked/inputLockTime, zoomMode and touchMode, and turn drags, pinches and flicks into
 * scrolling, zooming or flips that end in showPage. finishViewer, onPause and onDestroy save the
 * position, direction and bookmark, stop the loader and close the book, and the last instance
 * kills the process.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Locale;

import jp.co.a.bookformat.BookReader2;
import jp.co.a.bookformat.ContentFileReader;
import jp.co.a.bookformat.CpKeyHolder;
import jp.co.a.bookformat.DotBookStore;
import jp.co.a.bookformat.FontLoader;
import jp.co.a.bookformat.LegacyDotBook;
import jp.co.a.bookformat.Logger;
import jp.co.a.bookformat.PlistParser;
import jp.co.talrolor.viewer.state.StateHolder;
import jp.co.talrolor.viewer.state.flags.AltOffFlags;
import jp.co.talrolor.viewer.state.flags.AltOnFlags;
import jp.co.talrolor.viewer.state.flags.OnFlags;
import jp.co.welrirel.gpapps.external.error.ExternalException;
import jp.co.welrirel.gpapps.external.manager.FileEntry;
import jp.co.welrirel.gpapps.external.manager.GcmFileAccessor;

/**
 * ビューワのアクティビティクラス
 */
public class LaplaceViewer extends Activity {

    /** ログ */
    static Logger log = new Logger("LaplaceViewer");

    /** フリックとみなす判断をする移動量 */
    private final int flipDistance = 20;

    /** トラックボールでページめくりとみなす移動量 */
    private final int trackballFlipDistance = 16;

    /** 指でのドラッグ処理のモード */
    private final int modeNone = 0;
    /**
     * Drag value stored in touchMode. Pinch mode uses the bare value 2 in onTouchEvent, which has
     * no named constant.
     */
    private final int modeDrag = 1;

    /** 現在の指での操作モード(0:なし 1:ドラッグ 2:ピンチ) */
    int touchMode = modeNone;

    /** 未設定を表す値 */
    private final int unsetIndex = -1;

    /** 書籍データのrawリソースID(未設定時は-1) */
    int bookResourceId = unsetIndex;

    /** タッチ開始時のポイント */
    private PointF downPoint = new PointF();

    /** ドラッグ基準のポイント */
    private PointF touchOrigin = new PointF();

    /** 2指でタッチした中点 */
    static PointF pinchCenter = new PointF();

    /** 直前の移動量または2点間距離 */
    private float lastSpacing = 0;

    /** フリップ操作してるView */
    ViewFlipper viewFlipper = null;

    /** 画面ズームの倍率 */
    float zoomRatio = 1;

    /** 現在表示中のView */
    View currentFlipView = null;

    /** 操作対象のBookView */
    BookView currentPage = null;

    /** 次のページ */
    private View nextView = null;

    /** 前ページ */
    private View prevView = null;

    /** スライドするBookViewのID */
    private int[] pageViewIds = null;

    /** 現在のページのスロット */
    private int currentSlot = unsetIndex;

    /** 前のページのスロット */
    private int prevSlot = unsetIndex;

    /** 次のページのスロット */
    private int nextSlot = unsetIndex;

    private int layoutStep = 0;

    /** Flipする際の基準座標値(X) */
    private float flipDownX;

    /** 拡大表示中かどうかのフラグ */
    boolean zoomMode = false;

    /** ダイアログを表示してるかどうかのフラグ */
    boolean dialogShowing = false;

    /** 終了ダイアログ表示中フラグ */
    boolean endDialogShowing = false;

    /** 表示中のローディングダイアログの種類 */
    int dialogId = unsetIndex;

    /** シークバーダイアログを表示してるかどうかのフラグ */
    boolean seekDialogShowing = false;

    int flipSteps = 0;

    /** フリックするかの判定フラグ */
    boolean flipPending = true;

    /** PlistParserクラスオブジェクト */
    private PlistParser plist = null;

    /** 書籍データのUri */
    Uri bookUri = null;

    /** 書籍情報が記述されているXMLファイルのパス */
    private String xmlPath = null;

    /** 書籍のアイコンファイルのパス */
    private String iconPath = null;

    /** 書籍の閲覧が許可されているか */
    private boolean bookAllowed = true;

    /** 初回アクセス時のウィンドウフォーカス待ちフラグ */
    private boolean firstFocusPending = false;

    /** Intentで受け取ったショップID */
    private String shopId = null;

    /** コンテキスト保持用変数 */
    Context context = null;

    boolean redrawPending = false;

    boolean resetPending = false;

    /** 端末回転時にLayout関係処理が必要か否かを判定するフラグ */
    boolean layoutPending = false;

    /** 回転を抑止した構成変更があったかのフラグ */
    boolean configChangePending = false;

    /** ウィンドウの明るさ(-1.0f(既定) 0.0f～1.0f) */
    private float brightness = -1;

    /** 最後に決まっていた画面の向き */
    private int lastOrientation = 0;

    /** Toast表示用 */
    private Toast toast = null;

    /** 自動ブックマーク文字列 */
    String autoBookmark;

    /** データ読み込みを行うか */
    boolean loadData = true;

    /** 書籍読み込みスレッド */
    DotbookLoadThread loaderThread = null;

    /** GCMアクセスクラス */
    private GcmFileAccessor gcmAccessor;

    /** 再描画処理クラス実体 */
    DelayedRedrawHandler redrawHandler = new DelayedRedrawHandler(this);

    /** ジェスチャー検出 */
    private GestureDetector gestureDetector;

    /** ジェスチャーリスナー */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new ViewerGestureListener(this);

    /** 回転可否フラグ */
    private boolean rotationAllowed;

    /** 書籍のURI文字列 */
    String bookUriString = null;

    /** コンテントのID */
    private String contentId;

    /** SDカードのマウント状態をチェックするBroadcastReceiver */
    private BroadcastReceiver sdcardReceiver;

    /** SDカードを使用するかのフラグ */
    private boolean usesSdcard = false;

    /** 入力ロック中フラグ */
    boolean inputLocked = false;

    /** 入力ロックの基準時間 */
    private long inputLockTime = 0;

    /** タッチ操作有効フラグ */
    boolean touchEnabled = true;

    /** Viewer内部メッセージ受信ハンドラ */
    final Handler viewerHandler = new ViewerMessageHandler(this);

    /** スプラッシュアニメーションを実行するスレッド */
    private Thread splashThread = null;

    /** 終了が要求されたことを保持 */
    volatile boolean closing = false;

    /** スプラッシュ画像<code>ImageView</code>インスタンス */
    ImageView splashImage = null;

    /** スプラッシュ画像表示用のビットマップ */
    Bitmap[] splashBitmaps = null;

    /** 進捗表示バー用インスタンス */
    ProgressBar progressBar = null;

    /** Activity用Handler */
    final Handler plainHandler = new Handler();

    /** ページ遷移用のHandler */
    final Handler pageImageHandler = new PageImageHandler(this);

    /** エラーダイアログ表示用のHandler */
    final Handler errorHandler = new ErrorDialogHandler(this);

    /** 現在のビューワの実体数 */
    static private int instanceCount = 0;

    /** ビューワ表示オフセットY値 */
    private int screenOffset = -1;

    /** 再開時にドラッグ状態を復元するかのフラグ */
    private static boolean dragPending = false;

    /** ドラッグ処理中座標X値を一時的に保持 */
    private static float dragDx = 0.0f;

    /** ドラッグ処理中座標Y値を一時的に保持 */
    private static float dragDy = 0.0f;

    /** ドラッグ処理中ズーム倍率を一時的に保持(0はズームなし) */
    private static float dragScale = 1.0f;

    /** 表示位置の保持 */
    long savedPosition;

    /** ページシークバーのダイアログ実体 */
    private AlertDialog seekDialog = null;

    /** ページシークバーのダイアログ用ビュー */
    View seekDialogView;

    /** ページ進捗表示用テキスト */
    TextView seekPageText;

    /** ページ総数の表示文字列 */
    String pageTotalSuffix;

    /** シークバー用実体 */
    SeekBar seekBar;

    /** ページ総数 */
    int seekMax = 100;

    /** 注意事項ダイアログの実体 */
    AlertDialog attentionDialog = null;

    /** 一時停止時の読み込みスレッド停止を抑止するフラグ */
    boolean stopSuppressed = false;

    /** 読み込みスレッドが待つダイアログに応答があったか */
    volatile boolean dialogDone = false;

    /** フォントのダウンロードが承諾されたか */
    boolean fontAccepted = false;

    /** 同期ロード用プログレスダイアログ */
    ProgressDialog progressDialog = null;

    /**
     * Static bridge that lets helper classes of this package clear the flag. Menu item 7 sets it
     * after showing the dialog, and onConfigurationChanged cancels seekDialog only while it is
     * true.
     */
    static void clearSeekDialogShowing(LaplaceViewer laplaceViewer) {
        laplaceViewer.seekDialogShowing = false;
    }

    /**
     * closing is volatile, so once it is set here any thread that reads it sees the change. After
     * that, startLoading no longer creates or starts the splash animation.
     */
    static void markClosing(LaplaceViewer laplaceViewer) {
        laplaceViewer.closing = true;
    }

    /**
     * Drops only the reference to the splash frames decoded in startLoading. The bitmaps
     * themselves are not recycled here.
     */
    static void clearSplashBitmaps(LaplaceViewer laplaceViewer) {
        laplaceViewer.splashBitmaps = null;
    }

    /**
     * showEndDialog builds a new end dialog only while endDialogShowing is false. This must
     * therefore run when the dialog goes away, or reaching the end of the book can never prompt
     * again.
     */
    static void clearEndDialogShowing(LaplaceViewer laplaceViewer) {
        laplaceViewer.endDialogShowing = false;
    }

    /**
     * Makes the next onPause leave a running load alone. onResume sets stopSuppressed back to
     * false, so each call covers only one pause.
     */
    static void suppressStop(LaplaceViewer laplaceViewer) {
        laplaceViewer.stopSuppressed = true;
    }

    /**
     * 2点間の距離を取得
     * 
     * @param event
     * {@link android.view.MotionEvent}
     * @return 2点間距離
     */
    private static float pinchSpacing(MotionEvent event) {
        // Looks up the two-pointer getX(int)/getY(int) by reflection and returns the Euclidean
        // distance between pointers 0 and 1. For example, (100,200) and (130,240) give
        // sqrt(900+1600) = 50. Any failure while invoking, such as asking a single-pointer event
        // for index 1, returns 0, which the callers' "greater than 10" test treats as no pinch.
        try {
            Method getXInt = event.getClass().getMethod("getX", new Class[]{Integer.TYPE});
            Method getYInt = event.getClass().getMethod("getY", new Class[]{Integer.TYPE});
            try {
                float x = ((Float)getXInt.invoke(event, new Object[]{new Integer(0)})).floatValue() - ((Float)getXInt.invoke(event, new Object[]{new Integer(1)})).floatValue();
                float y = ((Float)getYInt.invoke(event, new Object[]{new Integer(0)})).floatValue() - ((Float)getYInt.invoke(event, new Object[]{new Integer(1)})).floatValue();
                return (float)Math.sqrt(x * x + y * y);
            } catch (Exception e) {
                return 0;
            }
        } catch (NoSuchMethodException e) {
            // Fallback for a MotionEvent without indexed getters: the no-argument getters are
            // looked up instead. A failed lookup or invoke leaves the result at 0.
            Method getX  = null;
            Method getY = null;
            try {
                getX = event.getClass().getMethod("getX", new Class[]{});
                getY = event.getClass().getMethod("getY", new Class[]{});
            } catch (SecurityException e1) {
            } catch (NoSuchMethodException e1) {
            }
            float result = 0;
            try {
                result = Math.abs(((Float)getY.invoke(event, new Object[]{})).floatValue() - ((Float)getX.invoke(event, new Object[]{})).floatValue());
            } catch (Exception e1) {
            }
            return result;
        }
    }

    /**
     * ストリームで受け取ったデータをファイルにコピーする
     * 
     * @param con
     * 	<code>Context</code>クラスの実体
     * @param is
     * 	<code>InputStream</code>クラスの実体
     * @param filename
     * 	コピー先のファイル名
     * @return
     * 	1:完了 101:中止
     * @throws IOException
     *  I/Oエラー発生
     */
    static int copyStream(Context con, InputStream is, String filename) throws IOException {
        // One 1 MiB buffer is reused for every read. The target is a private file in the app's
        // files directory, and opening it without append mode replaces any earlier file of that
        // name.
        final int bufferSize = 1024 * 1024;
        byte[] buffer = new byte[bufferSize];
        OutputStream os = null;
        try {
            os = con.openFileOutput(filename, Context.MODE_PRIVATE);
            int count;
            int retVal = 1;
            // DotBookStore.isLoading() is checked before every read. When it reports true, the
            // loop stops with 101 and the file keeps only the bytes written so far.
            while (true) {
                // 処理中止指示ありなら処理中止
                if (DotBookStore.isLoading()) {
                    retVal = 101;
                    break;
                }
                count = is.read(buffer);
                // A count of 0 is treated like the -1 end-of-stream value, so a read that returns
                // no bytes ends the copy with result 1.
                if (count <= 0) {
                    break;
                }
                os.write(buffer, 0, count);
            }
            // On success both streams are closed here, including the caller's InputStream, so the
            // caller cannot read from it afterwards.
            os.close();
            is.close();
            return retVal;
        } catch (Exception e) {
            // Any failure closes whichever streams are open, ignores errors from closing, and
            // rethrows the original exception.
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (Exception ee) {
            }
            throw e;
        }
    }

    /**
     * 書籍データの参照先を設定する。
     * 
     * Uriがない場合はrawリソースを内部ファイルにコピーする。
     * 
     * @return 失敗時は-1
     */
    static int stream2File(LaplaceViewer laplaceViewer, Context con) throws IOException {
        int result = 0;
        log.info("Call stream2File()");
        Uri uri = laplaceViewer.bookUri;
        // Without a Uri, the raw resource bookResourceId is copied to temp2.book in the app's
        // private files directory. A negative id copies nothing and returns -1.
        if (uri == null) {
            int resId = laplaceViewer.bookResourceId;
            int copied;
            if (resId < 0) {
                copied = 0;
            } else {
                // DotBookStore.bookPath and prefsPrefix both point at the copy named temp2.book in
                // the files directory.
                DotBookStore.bookPath = con.getFilesDir().getAbsolutePath() + "/" + "temp2.book";
                DotBookStore.prefsPrefix = "temp2.book";
                copied = copyStream(con, con.getResources().openRawResource(resId), "temp2.book");
            }
            // copyStream returns either 1 or 101, so only the negative-id case (copied 0) produces
            // -1. An IOException from the copy propagates to the caller instead.
            if (copied <= 0) {
                result = -1;
            }
        } else {
            // With a Uri, bookUriString is filled in here. finishViewer and onActivityResult need
            // it to build the per-book keys for position and direction.
            laplaceViewer.bookUriString = uri.toString();
            log.debug("uri is " + laplaceViewer.bookUriString);
            DotBookStore.lastBookPath = laplaceViewer.bookUriString;
            DotBookStore.prefsPrefix = null;
            DotBookStore.currentPosition = 0;
            String path = uri.getPath();
            log.debug("DRM file path is " + path);
            DotBookStore.bookPath = path;
            DotBookStore.prefsPrefix = uri.getLastPathSegment();
        }
        return result;
    }

    /**
     * Static bridge to the private parseBookmark. Invalid input still posts the error dialog and
     * yields 0.
     */
    static long parseBookmarkString(LaplaceViewer laplaceViewer, String stringValue) {
        return laplaceViewer.parseBookmark(stringValue);
    }

    /**
     * ファイル名から拡張子を取得する
     *
     * @param strFilePath
     * 	ファイル名
     * @return
     * 	拡張子名（"."を拡張子に含まない）
     */
	private static String fileExtension(String strFilePath) {
		
		// A null name is returned as null. Without a dot the whole name comes back, so "README"
		// yields "README" and "a.b.book" yields "book".
		if (strFilePath == null) {
			strFilePath = null;
		} else {
			//ファイル名.拡張子 の「.」の位置を取得して拡張子のみを取り出す.
			int intIndex = strFilePath.lastIndexOf(".");
			if (intIndex != -1) {
				strFilePath = strFilePath.substring(intIndex + 1);
			}
		}
		
		return strFilePath;
	}

    /**
     * 2点間の中点座標を取得
     * 
     * @param point
     * 	{@link android.graphics.PointF}へのポインタ
     * @param event
     * 	{@link android.view.MotionEvent}へのポインタ
     */
    private static void midpoint(PointF point, MotionEvent event) {
        // Sets point to the average of pointers 0 and 1; for example, (100,200) and (300,400) give
        // (200,300). If invoking the indexed getters fails, the point becomes (0,0).
        try {
            Method getXInt = event.getClass().getMethod("getX", new Class[]{Integer.TYPE});
            Method getYInt = event.getClass().getMethod("getY", new Class[]{Integer.TYPE});
            try {
                float x = ((Float)getXInt.invoke(event, new Object[]{new Integer(0)})).floatValue() + ((Float)getXInt.invoke(event, new Object[]{new Integer(1)})).floatValue();
                float y = ((Float)getYInt.invoke(event, new Object[]{new Integer(0)})).floatValue() + ((Float)getYInt.invoke(event, new Object[]{new Integer(1)})).floatValue();
                point.set(x / 2, y / 2);
            } catch (Exception e) {
                point.set(0, 0);
            }
        } catch (NoSuchMethodException e) {
            // Without indexed getters, the single pointer's own coordinates are used. A failed
            // lookup puts the point at (0,0), while a failed invoke leaves it unchanged.
            Method getX  = null;
            Method getY = null;
            try {
                getX = event.getClass().getMethod("getX", new Class[]{});
                getY = event.getClass().getMethod("getY", new Class[]{});
                try {
                    point.set(((Float)getX.invoke(event, new Object[]{})).floatValue(), ((Float)getY.invoke(event, new Object[]{})).floatValue());
                } catch (Exception e1) {
                }
            } catch (SecurityException e1) {
                point.set(0, 0);
            } catch (NoSuchMethodException e1) {
                point.set(0, 0);
            }
        }
    }

    /**
     * エラー情報をダイアログ表示
     * 
     * @param e
     *  Exceptionクラスの派生クラス
     */
    private void showError(Exception e) {
        // Exceptions that are not ExternalException are converted by
        // GcmFileAccessor.fromException, so every error gets a title and a numeric code. For
        // example, message "read failed" with code 3 becomes "read failed\n(<code label>:3)".
        // errorHandler shows the dialog later from the what=1 message; nothing is shown here.
        String title;
        ExternalException extex;
        if (e instanceof ExternalException) {
            extex = (ExternalException)e;
        } else {
            extex = GcmFileAccessor.fromException(e);
        }
        title = extex.getErrorMessage();
        String message = e.getMessage() + "\n(" +  getString(R.string.vj_error_gcmcode_title) + ":" + Integer.toString((extex.getErrorCode())) + ")";
        Message msg = new Message();
        msg.what = 1;
        msg.obj = new String[]{title,message};
        errorHandler.sendMessage(msg);
    }

    /**
     * BookView IDを配列から見つける.
     * 
     * @param viewId
     * 	対象のViewID
     * @return
     * 	BookViewの配列位置(見つからなければ-1)
     */
    private int indexOfViewId(int viewId) {
        // Linear search over pageViewIds. onCreate gives the three views the ids 0, 1 and 2, so
        // for those ids the result equals the id.
        int retval = unsetIndex;
        final int LENGTH = pageViewIds.length;
        for (int i = 0; i < LENGTH; i++) {
            if (viewId == pageViewIds[i]) {
                retval = i;
                break;
            }
        }
        return retval;
    }

    /**
     * 旧Bookで文字列を含む次のページを表示する
     * 
     * @param text
     * 	検索文字列
     * @return
     * 	ページを表示した場合はtrue
     */
    private boolean showFoundPage(String text) {
        // The search runs only for a legacy book outside comic mode, starting from the current
        // page position. A result of unsetIndex (-1) from findTextPage means no match, and the
        // page stays.
        if (DotBookStore.legacyBook != null && !DotBookStore.comicMode) {
            int pagenum = DotBookStore.legacyBook.findTextPage(text, DotBookStore.getPagePosition());
            if (pagenum != unsetIndex){
                showPage(pagenum);
                return true;
            }
        }
        return false;
    }

    /**
     * ブックマーク文字列を位置に変換
     * 
     * @param stringValue
     * 	変換する文字列
     * @return
     * 	位置(不正な値の場合は0)
     */
    private long parseBookmark(String stringValue) {
        // Accepted values are any non-negative number and exactly -1, which is returned unchanged
        // and treated by menu item 5 as no bookmark. "250" gives 250. "-5" or "abc" post an error
        // and give 0, so the caller jumps to the first position.
        long longValue = 0;
        boolean raiseError = true;
        long parsedValue;
        try {
            parsedValue = Long.parseLong(stringValue);
            raiseError = false;
        } catch (NumberFormatException nfex) {
            parsedValue = 0;
        }
        if (parsedValue < 0 && parsedValue != -1) {
            raiseError = true;
        } else {
            longValue = parsedValue;
        }
        // The invalid-bookmark error is posted with what=0, while showError and showSdRemoved use
        // what=1; errorHandler decides how each value is handled.
        if (raiseError) {
            Message msg = new Message();
            msg.what = 0;
            msg.obj = new String[]{
                    getString(R.string.vj_error_dialog_default_title)
                    ,getString(R.string.vj_error_invalid_bookmark)};
            errorHandler.sendMessage(msg);
        }
        return longValue;
    }

    /**
     * Viewer初期化処理
     * 
     * @param bSync
     * データ読み込みを行うか
     */
    private void initViewer(boolean bSync) {
        // Must run after layout, because screenOffset comes from the root layout's height. This is
        // why onCreate defers the first call to onWindowFocusChanged.
        final View rootLayout = findViewById(R.id.vj_layout_main_root);
        final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        final Display disp = wm.getDefaultDisplay();
        final int WIDTH = disp.getWidth();
        final int HEIGHT = disp.getHeight();
        // The offset is computed once and then kept. On SDK 11 and later it is the display height
        // minus the root layout height, e.g. 800 - 775 = 25, which leaves a 480x775 book area on a
        // 480x800 display. Older SDKs use 0.
        if (screenOffset == -1 && android.os.Build.VERSION.SDK_INT >= 11) {
            screenOffset = HEIGHT - rootLayout.getHeight();
        } else if (screenOffset == -1) {
            screenOffset = 0;
        }
        DotBookStore.setScreenSize(WIDTH, HEIGHT - screenOffset);
        DotBookStore.onIdle();
        DotBookStore.recycleBitmaps();
        touchEnabled = true;
        // Comic books on small screens switch to layout mode 1, the mode in which canDragPage
        // allows dragging without zoom. This happens only when updateModeByScreen reports true and
        // the layout is not locked.
        if (DotBookStore.updateModeByScreen() && DotBookStore.comicMode && !DotBookStore.isLargeScreen()
        		&& !DotBookStore.lockedLayout) {
            DotBookStore.layoutMode = 1;
        }
        // zoom初期化
        zoomRatio = 1;
        // Clearing the cached page numbers means no cached bitmap can match a page in showPage
        // until it is rendered again.
        DotBookStore.clearPageBitmapPages();
        loadData = bSync;
        // savedPosition keeps the reading position across the reload, or 0 while no page content
        // exists.
        savedPosition = DotBookStore.hasPageContent() ? DotBookStore.getPosition() : 0;
        // スレッド情報初期化
        progressDialog = null;
        loaderThread = null;
        // One BookView is reset per cached bitmap entry, found through pageViewIds at the same
        // index.
        for (int i = 0; i < DotBookStore.pageBitmapPages.length; i++) {
            BookView bookView = (BookView)viewFlipper.findViewById(pageViewIds[i]);
            bookView.reset();
        }
        keepScreenOn();
        startLoading();
    }

    /**
     * 書籍ファイル情報取得
     * 
     * @throws ExternalException
     */
    private void readBookInfo()
            throws ExternalException
    {
        // Builds a "gcm/..." virtual path to the content directory. When external storage is
        // neither mounted nor mounted read-only, the storage directory part is left out.
        final Intent intent = getIntent();
        String filePath = "";
        File contentDir = null;
        DotBookStore.spread = false;

        if (intent != null) {
            String state = Environment.getExternalStorageState();
            log.verbose("Environment.getExternalStorageState() = " + state);
            if (!state.equals(Environment.MEDIA_MOUNTED) && !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                filePath = "gcm/!/" + contentId;
            } else {
                filePath = "gcm/" + Environment.getExternalStorageDirectory() + "/!/" + contentId;
            }

            contentDir = new File(filePath);
            log.verbose("contentDir = " + contentDir);
            // Only these four extensions are requested. The loop below keeps one file per kind.
            FileEntry[] fileEntries = gcmAccessor.getFileList(this, new String[]{
                    ".book", ".tmf", ".xml", ".png"
            });
            if (fileEntries != null) {
                log.verbose("Number of files = " + Integer.toString(fileEntries.length));
                String[] fileNames = new String[fileEntries.length];
                for (int iloop = 0; iloop < fileEntries.length; iloop++) {
                    fileNames[iloop] = fileEntries[iloop].name;
                }
                // A .book file always wins over a .tmf file. A .book sets spread, which stops a
                // later .tmf from replacing bookUri, and a .book found after a .tmf overwrites it.
                // For .xml and .png, the last match in list order is kept.
                for (int iloop = 0; iloop < fileNames.length; iloop++) {
                    String fileExtension = fileExtension(fileNames[iloop]);
                    // 先頭が「.」のファイルは隠しファイルのため対象外
                    if (fileExtension.equals("book")) {
                        if (fileNames[iloop].getBytes()[0] != 46) {
                            bookUri = Uri.fromFile(new File(contentDir + "/" + fileNames[iloop]));
                            DotBookStore.spread = true;
                        }
                    } else if (fileExtension.equals("tmf")) {
                        if (fileNames[iloop].getBytes()[0] != 46) {
                            File bookUriTmf;
                            bookUriTmf = new File(contentDir + "/" + fileNames[iloop]);
                            if (!DotBookStore.spread) {
                                bookUri = Uri.fromFile(bookUriTmf);
                            }
                            log.info("Found tmf");
                        }
                    } else if (fileExtension.equals("xml")) {
                        if (fileNames[iloop].getBytes()[0] != 46) {
                            xmlPath = contentDir + "/" + fileNames[iloop];
                        }
                    } else if (fileExtension.equals("png")) {
                        if (fileNames[iloop].getBytes()[0] != 46) {
                            iconPath = contentDir + "/" + fileNames[iloop];
                        }
                    }
                }
            } else {
                log.info("File Not Found.");
            }
        }
        if (bookUri != null) {
            log.info("IStream : " + bookUri.getPath());
        }
        // The plist metadata is loaded only when an .xml file was found. Its language is Japanese
        // when the default locale's country is JP and English otherwise. Menu item 9 reads the
        // title, author and publisher from it.
        if (xmlPath != null) {
            plist = new PlistParser(xmlPath);
            plist.load();
            if (Locale.getDefault().getCountry().equals("JP")) {
                plist.selectLanguage("ja");
            } else {
                plist.selectLanguage("en");
            }
        }
    }

    static void resetTouchMode(LaplaceViewer laplaceViewer) {
        // Static bridge that lets helper classes end a drag or pinch. onTouchEvent then needs a
        // new movement of more than 10 px to start dragging again.
        laplaceViewer.touchMode = laplaceViewer.modeNone;
    }

    /**
     * ドラッグ可能な表示状態か
     * 
     * @return
     * 	拡大表示中または縦ズーム表示の場合true
     */
    private boolean canDragPage() {
    	// Layout mode 1 is the mode initViewer picks for comics on small screens. In that mode the
    	// page can be dragged without being zoomed.
    	return zoomMode || DotBookStore.layoutMode == 1;
    }

    /**
     * 書籍の読み込み開始
     */
    private void startLoading() {
        // There are three cases. If isDotBookLoaded() is already true and loadData is set, the
        // viewer closes. If it is true without loadData, the case is only logged. Otherwise the
        // progress area is shown and a loader is started unless one already exists.
        if (DotBookStore.isDotBookLoaded() && loadData) {
            finishViewer(true);
        } else if (DotBookStore.isDotBookLoaded() && !loadData) {
            log.error("Loading now!!");
        } else {
            dialogShowing = true;
            // dialogId is 0 for a load that reads data and 1 for one that does not.
            dialogId = loadData ? 0 : 1;
            log.verbose("calling showDialot id=" + dialogId + " get_data=" + loadData);
            ((ViewGroup)findViewById(R.id.LinearLayoutProgressHolder)).setVisibility(View.VISIBLE);
            if (loaderThread == null) {

                if (!closing) {
                    splashImage = (ImageView)findViewById(R.id.ivSplash);
                    progressBar = (ProgressBar)findViewById(R.id.ProgressBar01);
                    progressBar.setVisibility(View.GONE);

                    // スプラッシュアニメーションの各画像の表示時間(ミリ秒)
                    final int[] frameDelays = new int[]{
                        0, 1100, 1400, 1700
                    };
                    // Four splash frames are decoded here. PageLoaderWatchdog, which becomes
                    // splashThread, receives them together with the per-frame delays in
                    // milliseconds.
                    splashBitmaps = new Bitmap[4];
                    splashBitmaps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.anime_01);
                    splashBitmaps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.anime_02);
                    splashBitmaps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.anime_03);
                    splashBitmaps[3] = BitmapFactory.decodeResource(getResources(), R.drawable.anime_04);

                    splashThread = new PageLoaderWatchdog(this, frameDelays);
                }
                // The store is marked before the thread starts, so isDotBookLoaded() is already
                // true for onKeyDown, for the menu check in dispatchKeyEvent and for onPause.
                DotBookStore.markDotBookLoaded();
                // スレッド生成
                loaderThread = new DotbookLoadThread(this, viewerHandler);
                // アニメーション開始
                if (!closing) {
                    // The splash thread runs only while the viewer is not closing. The loader
                    // thread is started in either case.
                    splashThread.start();
                }
                // スレッド実行
                loaderThread.start();
            }
        }
    }

    /**
     * プログレスダイアログを閉じる
     */
    final void dismissProgress() {
        // progressDialog must be non-null here. onConfigurationChanged catches any exception
        // thrown by this call.
        progressDialog.dismiss();
        progressDialog = null;
    }

    static void resetFlipSteps(LaplaceViewer laplaceViewer) {
        laplaceViewer.flipSteps = 0;
    }

    /**
     * スクリーンオフ無効処理
     */
    private void keepScreenOn() {
        // Reapplies the orientation saved by OrientationHelper and keeps the screen awake.
        // allowScreenOff clears the same window flag.
        final OrientationHelper helper = new OrientationHelper();
        helper.restoreOrientation(this);
        final Window viewerWindow = getWindow();
        viewerWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * スクリーンオフ有効処理.<br>(自動スリープ処理)
     */
    final void allowScreenOff() {
        final OrientationHelper helper = new OrientationHelper();
        // A saved orientation of 0 means no fixed orientation, so the orientation is reset instead
        // of restored. Menu item 3 saves 0 when rotation is turned back on.
        final int currentOrientation = helper.loadSavedOrientation(this);
        log.verbose("orientation_stop " + String.valueOf(currentOrientation));
        if (currentOrientation != 0) {
            helper.restoreOrientation(this);
        } else {
            helper.resetOrientation(this); 
        }
        final Window viewerWindow = getWindow();
        viewerWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * フォントダウンロードエラーのダイアログを表示する。
     * 
     * @param laplaceViewer
     * 	{@link jp.co.welrirel.android.gp.dotbookviewer.LaplaceViewer}へのポインタ
     */
    static void showFontDownloadError(LaplaceViewer laplaceViewer) {
        // setCancelable(false) stops Back from dismissing the dialog, so it closes through the OK
        // button handled by ViewerConfirmListener.
        new AlertDialog.Builder(laplaceViewer)
        .setTitle(R.string.vj_font_download_error_dialog_title)
        .setMessage(R.string.vj_font_download_error_dialog_message)
        .setOnKeyListener(new ProgressKeyBlocker(laplaceViewer))
        .setPositiveButton(R.string.vj_font_download_error_dialog_ok,
                new ViewerConfirmListener(laplaceViewer))
        .setCancelable(false)
        .show();
    }

    /**
     * 保存済み位置のページを表示する
     * 
     * @return
     * 	表示した場合はtrue
     */
    final boolean showStartPage() {
        // popAccessHistory returns a stored position, or a negative value when there is none. A
        // stored position is converted to a page index before it is shown.
        long position = DotBookStore.popAccessHistory();
        boolean shown;
        if (position < 0) {
            shown = false;
        } else {
            showPage(DotBookStore.pageFromPosition(position));
            shown = true;
        }
        return shown;
    }

    /**
     * SDカード取り外しエラーを表示する
     */
    final void showSdRemoved() {
        // Posted with what=1, like showError, so errorHandler builds the dialog rather than this
        // method.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = new String[]{
                getString(R.string.vj_error_sd_removed_title),
                getString(R.string.vj_error_sd_removed_message)};
        errorHandler.sendMessage(msg);
    }

    /**
     * フォント欠落エラーのダイアログを表示する。
     * 
     * @param laplaceViewer
     * 	{@link jp.co.welrirel.android.gp.dotbookviewer.LaplaceViewer}へのポインタ
     */
    static void showFontMissingError(LaplaceViewer laplaceViewer) {
        // Same shape as showFontDownloadError, but with ViewerDismissListener on OK and
        // ViewerDialogKeyBlocker as the key listener.
        new AlertDialog.Builder(laplaceViewer)
        .setTitle(R.string.vj_font_missing_error_dialog_title)
        .setMessage(R.string.vj_font_missing_error_dialog_message)
        .setOnKeyListener(new ViewerDialogKeyBlocker(laplaceViewer))
        .setPositiveButton(R.string.vj_font_download_error_dialog_ok,
                new ViewerDismissListener(laplaceViewer))
        .setCancelable(false)
        .show();
    }

    /**
     * 旧Bookのリンク状態を解除する
     * 
     * @return
     * 	常にfalse
     */
    private static boolean releaseLegacy() {
        // Only a legacy book outside comic mode has a link to close.
        if (DotBookStore.legacyBook != null && !DotBookStore.comicMode) {
            LegacyDotBook.closeLink();
        }
        return false;
    }

    /**
     * 自動ブックマークを保存する。
     */
    private void saveBookmark() {
        // The position is sent to the GCM side as a decimal string. autoBookmark is updated even
        // when that call throws and an error dialog is posted.
        String bookmark = Long.toString(DotBookStore.getPosition());
        try {
            gcmAccessor.addAutoBookmark(this, bookmark);
            log.verbose("set AutoBookmark to GCM : " + bookmark);
        } catch (Exception e) {
            showError(e);
        }
        autoBookmark = bookmark;
    }

    /**
     * ダイアログ表示中フラグを解除する
     * 
     * @param laplaceViewer
     * 	{@link jp.co.welrirel.android.gp.dotbookviewer.LaplaceViewer}へのポインタ
     */
    static void clearDialogShowing(LaplaceViewer laplaceViewer) {
        // Static bridge for helper classes. Once it is cleared, onConfigurationChanged no longer
        // tries to dismiss a progress dialog that has gone.
        laplaceViewer.dialogShowing = false;
    }

    static void runPendingLayout(LaplaceViewer laplaceViewer) {
        // Runs the reload that onConfigurationChanged deferred through layoutPending while a load
        // was active. A special layout reloads without data, as initViewer(false).
        laplaceViewer.layoutPending = false;
        laplaceViewer.initViewer(!DotBookStore.isSpecialLayout());
    }

    static void unlockInput(LaplaceViewer laplaceViewer) {
        // Needed after locks set with inputLockTime 0, which the input handlers never release by
        // themselves. Timed locks end with the first event at or after inputLockTime.
        laplaceViewer.inputLocked = false;
    }

    static void clearConfigChangePending(LaplaceViewer laplaceViewer) {
        // configChangePending is set when onConfigurationChanged reapplies a fixed orientation
        // instead of rotating. onStop also clears it.
        laplaceViewer.configChangePending = false;
    }

    public final void closeViewer() {
        // Public entry that always saves the position, direction and bookmark before closing.
        finishViewer(true);
    }

    /**
     * 明るさ(0-1)
     */
    public final void setBrightness (float value) {
        // Skips the window update when the value is unchanged. onCreate seeds brightness from the
        // window's current attribute, so the first comparison uses the real value.
        if (brightness != value) {
            Window window = getWindow();
            WindowManager.LayoutParams layout = window.getAttributes();
            brightness = value;
            layout.screenBrightness = value; 
            window.setAttributes(layout);
        }
    }

    /**
     * 表示ページ設定
     * 
     * @param page
     * 	表示ページ番号
     */
    final void showPage(int page) {
        log.verbose("setPages = " + page);
        // Out-of-range pages clamp to the first or the last page. With 10 pages, 12 becomes 9
        // and -3 becomes 0.
        if (page < 0) {
            page = 0;
        }
        if (page >= DotBookStore.getPageCount()) {
            page = Math.max(DotBookStore.getPageCount() - 1, 0);
        }

        // Called after the flipper has moved. The view that is now current receives page, and its
        // ring neighbours receive page-1 and page+1. If its id is not found, nothing is redrawn
        // and only the lock time below is updated.
        currentFlipView = viewFlipper.getCurrentView();
        currentSlot = indexOfViewId(currentFlipView.getId());
        final int CURPAGE = DotBookStore.currentPosition;
        if (currentSlot >= 0) {
            // The neighbours wrap around the three slots: slot 0 has previous 2 and next 1, and
            // slot 2 has previous 1 and next 0.
            prevSlot = currentSlot - 1;
            nextSlot = currentSlot + 1;

            prevSlot = (prevSlot < 0) ? pageViewIds.length - 1: prevSlot;
            nextSlot = (nextSlot >= pageViewIds.length) ? 0: nextSlot;

            prevView = viewFlipper.findViewById(pageViewIds[prevSlot]);
            nextView = viewFlipper.findViewById(pageViewIds[nextSlot]);

            // Per-slot scratch arrays. bitmapBuffer collects the bitmap each slot will own,
            // doNotDrawBuffer stays true for slots that must be rendered again, and slotUsedBuffer
            // maps each cached bitmap index to the slot that took it (-1 while free).
            Bitmap[] bitmapBuffer = new Bitmap[3];
            boolean[] doNotDrawBuffer = new boolean[]{
                    true,true,true
            };
            int[] slotBuffer = new int[]{
                    -1, -1, -1
            };
            int[] slotUsedBuffer = new int[]{
                    -1, -1, -1
            };

            // 各スロットに表示するページ
            slotBuffer[currentSlot]    = page;
            // At the ends of the book, page-1 can be -1 and page+1 can equal the page count. Those
            // indices are passed to the BookViews unchanged.
            slotBuffer[prevSlot] = page - 1;
            slotBuffer[nextSlot] = page + 1;

            // 描画済みのビットマップを再利用
            final int BITMAP_LENGTH = DotBookStore.pageBitmapPages.length; 
            // Each cached bitmap whose page number matches page, page-1 or page+1 moves to the
            // slot that shows that page. For example, after flipping from 5 to 6 the bitmaps for 5
            // and 6 are kept, and only the slot for 7 gets a free bitmap. While
            // DotBookStore.isScrolling() is true, even the kept bitmaps stay marked for drawing.
            for (int i = 0; i < BITMAP_LENGTH; i++) {
                if (DotBookStore.pageBitmapPages[i] == page) {
                    bitmapBuffer[currentSlot] = DotBookStore.pageBitmaps[i];
                    if (!DotBookStore.isScrolling()) {
                        doNotDrawBuffer[currentSlot] = false;
                    }
                    slotUsedBuffer[i] = currentSlot;
                } else if (page > 0 && DotBookStore.pageBitmapPages[i] == page - 1) {
                    bitmapBuffer[prevSlot] = DotBookStore.pageBitmaps[i];
                    // When the neighbour is the page just left and zoomRatio is not 1, its bitmap
                    // is repainted from stockBitmap and marked as not needing to be drawn.
                    if (CURPAGE == page - 1 && zoomRatio != 1) {
                        Paint paint = new Paint();
                        Canvas canvas = new Canvas(bitmapBuffer[prevSlot]);
                        Rect rectDst = new Rect(0, 0, DotBookStore.screenWidth, DotBookStore.screenHeight);
                        final Rect SRC = new Rect(0, 0, bitmapBuffer[prevSlot].getWidth(), bitmapBuffer[prevSlot].getHeight());
                        canvas.drawBitmap(DotBookStore.stockBitmap, rectDst, SRC, paint);
                        doNotDrawBuffer[prevSlot] = false;
                    } else if (!DotBookStore.isScrolling()) {
                        doNotDrawBuffer[prevSlot] = false;
                    }
                    slotUsedBuffer[i] = prevSlot;
                } else if (page < DotBookStore.getPageCount() && DotBookStore.pageBitmapPages[i] == page + 1) {
                    bitmapBuffer[nextSlot] = DotBookStore.pageBitmaps[i];
                    if (CURPAGE == page + 1 && zoomRatio != 1) {
                        Paint paint = new Paint();
                        Canvas canvas = new Canvas(bitmapBuffer[nextSlot]);
                        Rect rectDst = new Rect(0, 0, DotBookStore.screenWidth, DotBookStore.screenHeight);
                        final Rect SRC = new Rect(0, 0, bitmapBuffer[nextSlot].getWidth(), bitmapBuffer[nextSlot].getHeight());
                        canvas.drawBitmap(DotBookStore.stockBitmap, rectDst, SRC, paint);
                        doNotDrawBuffer[nextSlot] = false;
                    } else if (!DotBookStore.isScrolling()) {
                        doNotDrawBuffer[nextSlot] = false;
                    } 
                    slotUsedBuffer[i] = nextSlot;
                }
            }

            // Showing a page always leaves zoom: the ratio returns to 1, zoom mode ends and the
            // scroll offset is reset.
            zoomRatio = 1;
            zoomMode = false;
            DotBookStore.resetScroll();

            // 未参照ViewにBitmapを参照させる
            for (int i = 0; i < BITMAP_LENGTH; i++) {
                // A slot left without a bitmap takes the first cached bitmap that no slot has
                // claimed.
                if (bitmapBuffer[i] == null) {
                    for (int j = 0; j < BITMAP_LENGTH; j++) {
                        if (slotUsedBuffer[j] == -1) {
                            slotUsedBuffer[j] = i;
                            bitmapBuffer[i] = DotBookStore.pageBitmaps[j];
                            log.verbose("bitmapBuf[" + i + "]=" + j + " pt=" + DotBookStore.pageBitmaps[j]);
                            break;
                        }
                    }
                }
            }

            // 描画し直すスロットはページ番号を-1とする
            for (int i = 0; i < BITMAP_LENGTH; i++) {
                // Slots that still need drawing get page number -1 in the cache. -1 never equals
                // page, page-1 (checked only when page > 0) or page+1, so a later showPage cannot
                // reuse such a bitmap before it is rendered.
                if (doNotDrawBuffer[i]) {
                    slotBuffer[i] = -1;
                }
            }
            
            // The cache arrays are rewritten by slot index, so afterwards pageBitmaps[s] and
            // pageBitmapPages[s] belong to the view whose slot is s. Each scratch reference is
            // cleared after it is copied.
            DotBookStore.pageBitmaps[currentSlot] = bitmapBuffer[currentSlot];
            DotBookStore.pageBitmapPages[currentSlot] = slotBuffer[currentSlot];
            bitmapBuffer[currentSlot] = null;
            DotBookStore.pageBitmaps[prevSlot] = bitmapBuffer[prevSlot];
            DotBookStore.pageBitmapPages[prevSlot] = slotBuffer[prevSlot];
            bitmapBuffer[prevSlot] = null;
            DotBookStore.pageBitmaps[nextSlot] = bitmapBuffer[nextSlot];
            DotBookStore.pageBitmapPages[nextSlot] = slotBuffer[nextSlot];
            bitmapBuffer[nextSlot] = null;
            
            ((BookView)currentFlipView).setSlotIndex(currentSlot);
            ((BookView)currentFlipView).setPageIndex(page, doNotDrawBuffer[currentSlot]);
            ((BookView)prevView).setSlotIndex(prevSlot);
            ((BookView)prevView).setPageIndex(page - 1, doNotDrawBuffer[prevSlot]);
            ((BookView)nextView).setSlotIndex(nextSlot);
            ((BookView)nextView).setPageIndex(page + 1, doNotDrawBuffer[nextSlot]);

            try {
                // In comic layout mode 1, stockBitmap is created once at width x
                // (width*width/height), e.g. 480x288 for a 480x800 screen, and the page is
                // rendered into it. In every other mode it is replaced by a new copy of the
                // current slot's bitmap.
                if (DotBookStore.comicMode && DotBookStore.layoutMode == 1) {
                    log.verbose("viewmode = MODE_ZOOMPORTRAIT");
                    if (DotBookStore.stockBitmap == null) {
                        log.verbose("MODE_ZOOMPORTRAIT Make BMP");
                        float rate = (float)DotBookStore.screenWidth / DotBookStore.screenHeight;
                        int baseWidth = DotBookStore.screenWidth;
                        int newHeight = (int)(baseWidth * rate);
                        DotBookStore.stockBitmap = Bitmap.createBitmap(baseWidth, newHeight, Bitmap.Config.ARGB_8888);
                    }
                    DotBookStore.renderPage(DotBookStore.stockBitmap, page);
                    log.verbose("MODE_ZOOMPORTRAIT done.");
                } else {
                    if (DotBookStore.stockBitmap != null && !DotBookStore.stockBitmap.isRecycled()) {
                        DotBookStore.stockBitmap.recycle();
                    }
                    DotBookStore.stockBitmap = null;
                    try {
                        DotBookStore.stockBitmap = Bitmap.createBitmap(DotBookStore.pageBitmaps[currentSlot]);
                    } catch (OutOfMemoryError e) {
                        System.gc();
                        DotBookStore.stockBitmap = Bitmap.createBitmap(DotBookStore.pageBitmaps[currentSlot]);
                    }
                    log.verbose("Not MODE_ZOOMPORTRAIT done");
                }
            } catch (Exception e) {
                // Other rendering failures are only logged, and the page position below is still
                // updated.
                log.error("setPages(" + page + ") : " + e.getMessage());
            }

            currentFlipView.invalidate();

            // The page position is stored only when the current view's slot was found.
            DotBookStore.setPagePosition(page);
        }

        // 入力制限時間の更新
        inputLockTime = SystemClock.uptimeMillis();
    }

    /**
     * 文字列を検索する。
     * 
     * @param text
     * 	検索文字列
     * @param direction
     * 	検索ボタンの向き
     */
    public final void findText(String text, int direction) {
        if (text != null && text.length() > 0) {
            // The text is looked for when direction 1 meets vertical mode, or another direction
            // meets horizontal mode; otherwise the current link is released. null and empty
            // strings are ignored.
            if (direction == 1) {
                if (DotBookStore.isVerticalMode()) {
                    showFoundPage(text);
                } else {
                    releaseLegacy();
                }
            } else if (DotBookStore.isVerticalMode()) {
                releaseLegacy();
            } else {
                showFoundPage(text);
            }
        }
    }

    /**
     * Viewer終了.<br>自動的にページ情報の保存も行う.
     * @param saveHistory ページ情報の保存をするなら<code>true</code>を渡す。
     */
    public final void finishViewer(boolean saveHistory) {
        // History is saved only when a page view exists and the book came from a Uri. The keys
        // join the last two Uri path segments: ".../books/a.book" gives
        // "books_a.book.last_access_page" and "books_a.book.kumi_direction". The direction is
        // saved as 1 for vertical mode and 0 otherwise.
        if (currentPage != null && saveHistory && bookUriString != null) {
            String[] uriSegments = bookUriString.split("/");
            final String strLabel = new StringBuilder(uriSegments[uriSegments.length - 2])
                                    .append("_").append(uriSegments[uriSegments.length  - 1])
                                    .append(".last_access_page").toString();
            DotBookStore.savePosition(strLabel);

            final String strWriteLabel = new StringBuilder(uriSegments[uriSegments.length - 2])
                                         .append("_").append(uriSegments[uriSegments.length  - 1])
                                         .append(".kumi_direction").toString();
            DotBookStore.saveDirection(strWriteLabel, DotBookStore.isVerticalMode() ? 1 : 0);

            saveBookmark();
        }
        // The book is suspended and closed, and its bitmaps recycled, before the dialogs are
        // dismissed and the activity finishes.
        DotBookStore.onSuspend();
        DotBookStore.closeBook();
        DotBookStore.recycleBitmaps();
        
        // ダイアログをここで閉じておく
        if (seekDialog != null && seekDialog.isShowing()) {
            // dismiss can throw IllegalArgumentException when the dialog's window is no longer
            // attached. The reference is cleared either way.
            try {
                seekDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // 閉じられない場合は無視
            } finally {
                seekDialog = null;
            }
        }
        if (attentionDialog != null && attentionDialog.isShowing()) {
            try {
                attentionDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // 閉じられない場合は無視
            } finally {
                attentionDialog = null;
            }
        }
        
        // RESULT_OK goes back to the caller whether or not history was saved.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 終端ダイアログを表示(既に表示済みの場合は何もしない。)
     */
    final void showEndDialog() {
        // The flag keeps repeated end-of-book gestures from stacking dialogs. CancelDialogListener
        // receives a cancel, and DialogChoiceListener receives the choice between the two items.
        if (!endDialogShowing) {
            final String[] ITEMS = new String[]{
                    getString(R.string.vj_end_content_backlist),
                    getString(R.string.vj_end_content_top)
            };
            endDialogShowing = true;
            new AlertDialog.Builder(this)
            .setTitle(R.string.vj_end_content).setOnCancelListener(new CancelDialogListener(this))
            .setItems(ITEMS, new DialogChoiceListener(this))
            .setOnKeyListener(new OptionsKeyBlocker(this))
            .show();
        }
    }

    /**
     * 注意事項ダイアログ設定保存用
     * 
     * @param show
     * 	次回もダイアログを表示するならtrue
     */
    public final void saveAttentionSetting(boolean show) {
        // commit writes synchronously. onWindowFocusChanged reads the same key, with true as its
        // default.
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean(getString(R.string.vj_key_show_attention_setting),
                show);
        editor.commit();
    }

    /**
     * 現在の明るさ
     */
    public final float getBrightness() {
        return brightness;
    }

    /**
     * <code>KeyEvent</code>を処理する。
     * 
     * @param keyEvent
     *  処理キーの情報を保持するイベント。
     * @return 処理したイベントの場合は<code>true</code>。
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent keyEvent) {
        // A lock with a set time is released by the first event at or after that time, and that
        // event is then handled normally. A lock time of 0 swallows every key until unlockInput
        // runs or showPage sets a time.
        if (inputLocked) {
            if (inputLockTime != 0 && inputLockTime <= keyEvent.getEventTime()) {
                inputLocked = false;
            } else {
                return true;
            }
        }
        // Menu key events are consumed, so the options menu cannot open, unless the layout is
        // special and isDotBookLoaded() is false.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU
                && (!DotBookStore.isSpecialLayout() || DotBookStore.isDotBookLoaded())) {
            return true;
        }
        // Key-up events go straight to the default handling; only ACTION_DOWN drives navigation.
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(keyEvent);
        }
        switch (keyEvent.getKeyCode()) {
            // In zoom mode the arrows pan by 20 px and schedule a delayed redraw. Otherwise LEFT
            // moves forward in vertical mode, showing the end dialog on the last page, and back in
            // horizontal mode, doing nothing at page 0. Each flip locks input until showPage sets
            // the lock time.
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (zoomMode) {
                    currentPage = (BookView)viewFlipper.getCurrentView();
                    currentPage.changePosAndInvalidate(20, 0);
                    redrawHandler.scheduleRedraw();
                } else {
                    // Flips happen only while redrawHandler reports ready, and scheduleReady is
                    // called after each flip.
                    if (redrawHandler.isReady()) {
                        if (DotBookStore.isVerticalMode()) {
                            if (DotBookStore.getPagePosition() >= (DotBookStore.getPageCount() - 1)) {
                                showEndDialog();
                                break;
                            }
                            inputLocked = true;
                            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_right_out));
                            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_right_in));
                            viewFlipper.showNext();
                        } else {
                            if (DotBookStore.getPagePosition() <= 0) {
                                break;
                            }
                            inputLocked = true;
                            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_right_out));
                            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_right_in));
                            viewFlipper.showPrevious();
                        }

                        redrawHandler.scheduleReady();

                        // After the flipper moves, the page index that view already holds, given
                        // to it by the previous showPage as page+1 or page-1, is shown. This
                        // rebuilds the three-slot ring around the new page.
                        currentFlipView = viewFlipper.getCurrentView();
                        currentSlot = indexOfViewId(currentFlipView.getId());
                        showPage(((BookView)currentFlipView).getPageIndex());
                        flipPending = false;
                    }
                }
                // LEFT, UP and DOWN return true even when nothing moved, whereas RIGHT leaves
                // through break to super.dispatchKeyEvent.
                return true;
            }
            // Mirror of LEFT. Zoom mode pans by -20 px; otherwise the key moves back in vertical
            // mode and forward in horizontal mode.
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (zoomMode) {
                    currentPage = (BookView)viewFlipper.getCurrentView();
                    currentPage.changePosAndInvalidate(-20, 0);
                    redrawHandler.scheduleRedraw();
                    break;
                }
                if (redrawHandler.isReady()) {
                    if (DotBookStore.isVerticalMode()) {
                        if (DotBookStore.getPagePosition() <= 0) {
                            break;
                        }
                        inputLocked = true;
                        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_left_in));
                        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_left_out));
                        viewFlipper.showPrevious();
                    } else {
                        if (DotBookStore.getPagePosition() >= (DotBookStore.getPageCount() - 1)) {
                            showEndDialog();
                            break;
                        }
                        inputLocked = true;
                        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_left_in));
                        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_left_out));
                        viewFlipper.showNext();
                    }

                    redrawHandler.scheduleReady();

                    currentFlipView = viewFlipper.getCurrentView();
                    currentSlot = indexOfViewId(currentFlipView.getId());
                    showPage(((BookView)currentFlipView).getPageIndex());
                    flipPending = false;
                }
                break;
            }
            // UP and DOWN pan the page by 20 px whether or not it is zoomed. Only zoom mode
            // schedules the delayed redraw.
            case KeyEvent.KEYCODE_DPAD_UP: {
                if (zoomMode) {
                    currentPage = (BookView)viewFlipper.getCurrentView();
                    currentPage.changePosAndInvalidate(0, 20);
                    redrawHandler.scheduleRedraw();
                } else {
                    currentPage = (BookView)viewFlipper.getCurrentView();
                    currentPage.changePosAndInvalidate(0, 20);
                }
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (zoomMode) {
                    currentPage = (BookView)viewFlipper.getCurrentView();
                    currentPage.changePosAndInvalidate(0, -20);
                    redrawHandler.scheduleRedraw();
                } else {
                    currentPage = (BookView)viewFlipper.getCurrentView();
                    currentPage.changePosAndInvalidate(0, -20);
                }
                return true;
            }
            default: {
                break;
            }
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public void finish() {
        // The fade transition is set right after finish() to replace the default exit animation.
        // finishViewer and the other exits all pass through here.
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A removed SD card takes priority over any result. Request code 1 is the Preferences
        // screen started by menu item 4. The font scale and writing mode are read before and after
        // reloading them to detect a changed setting.
        if (usesSdcard && Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED) != 0) {
            showSdRemoved();
        } else if (requestCode == 1) {
        	float lastFontScale = DotBookStore.fontScale;
        	int lastWritingMode = DotBookStore.writingMode;
            DotBookStore.getFontScale();

            // 表示方向更新
            DotBookStore.loadWritingMode();

            // A changed setting reloads the book without data, but only while isDotBookLoaded() is
            // false. Input stays locked with time 0 until the reload's showPage or unlockInput.
            // Unchanged settings only let the screen sleep again.
            if (!DotBookStore.isDotBookLoaded() &&
                    (DotBookStore.fontScale != lastFontScale || DotBookStore.writingMode != lastWritingMode)) {
            	// uri毎に方向を保存.
                if (DotBookStore.writingMode != lastWritingMode && bookUriString != null) {
                    // The direction saved under the per-book key is derived from the old mode: 1
                    // when the old mode was not 1, otherwise 0.
                    String[] uriSegments = bookUriString.split("/");
                    DotBookStore.saveDirection(new StringBuilder(uriSegments[uriSegments.length - 2])
                        .append("_")
                        .append(uriSegments[uriSegments.length  - 1])
                        .append(".kumi_direction").toString(),
                        lastWritingMode != 1 ? 1 : 0);
                }
                loaderThread = null;
                progressDialog = null;
                loadData = false;
                inputLocked = true;
                inputLockTime = 0;
                startLoading();
            } else {
                this.allowScreenOff();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("TTT",  "onConfigurationChanged");
        // The local lastOrientation starts as the saved orientation and shadows the field of the
        // same name. this.lastOrientation is the last actual portrait or landscape value.
        closeOptionsMenu();
        final OrientationHelper helper = new OrientationHelper();
        int lastOrientation = helper.loadSavedOrientation(this);
        // With a hardware keyboard open, rotation is refused and the last actual orientation is
        // reapplied. Otherwise the new portrait or landscape value is recorded.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            rotationAllowed = false;
            lastOrientation = this.lastOrientation;
        } else {
            rotationAllowed = true;
            switch (newConfig.orientation) {
              case Configuration.ORIENTATION_PORTRAIT: {
                  this.lastOrientation = Configuration.ORIENTATION_PORTRAIT;
                  break;
              }
              case Configuration.ORIENTATION_LANDSCAPE: {
                  this.lastOrientation = Configuration.ORIENTATION_LANDSCAPE;
                  break;
              }
              default: {
                  break;
              }
            }
        }
        // If rotation is refused, or if both detectOrientation and the saved orientation are
        // non-zero, the old orientation is reapplied and configChangePending is set. The layout is
        // not rebuilt in either case.
        if (!rotationAllowed) {
            helper.applyOrientation(this, lastOrientation);
            configChangePending = true;
            super.onConfigurationChanged(newConfig);
        } else if (helper.detectOrientation(this) != 0 &&
                lastOrientation != 0) {
            // 向きが固定されている
            helper.applyOrientation(this, lastOrientation);
            configChangePending = true;
            super.onConfigurationChanged(newConfig);
        } else {
            // A real rotation locks input with time 0, so nothing is handled until the rebuilt
            // viewer shows a page. Any open seek dialog is cancelled.
            inputLocked = true;
            inputLockTime = 0;

            // スリープ抑止
            keepScreenOn();
            super.onConfigurationChanged(newConfig);
            if (seekDialogShowing && seekDialog != null) {
                seekDialog.cancel();
            }
            // ページロード中は処理できない
            if (!DotBookStore.isDotBookLoaded()) {
                // With isDotBookLoaded() false and a current view present, the page is hidden, any
                // progress dialog is dismissed and initViewer reloads for the new screen size.
                // During a load, the rebuild waits in layoutPending for runPendingLayout.
                if (currentFlipView != null) {
                    currentFlipView.setVisibility(View.INVISIBLE);
                    log.info("**** ConfigurationChanged ****");
                    if (DotBookStore.isDotBookLoaded()) {
                        log.error("running operation thread. stop thread.");
                        DotBookStore.beginClose();
                        // スレッドの終了待ち
                        while (DotBookStore.isDotBookLoaded()) {
                            try {
                                Thread.sleep(100);
                                log.debug("thread stop wait.");
                            } catch (Exception e) {
                                log.error("Thread sleep failed. " + e.getMessage());
                            }
                        }
                        log.info("Stop thread. next operation start.");
                    }
                    if (dialogShowing) {
                        try {
                            dismissProgress();
                        } catch (Exception e) {
                            log.error("onConfigrationChanged#removeDialog_v2() failed.(" + e.getMessage() + ")");
                        }
                        dialogShowing = false;
                    }
                    initViewer(!DotBookStore.isSpecialLayout());
                }
            } else {
                // 表示可能になるまで遅延
                layoutPending = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        // instanceCount counts live viewers; onDestroy kills the process when it reaches 0.
        LaplaceViewer.instanceCount++;
        
        // The application object keeps a reference to the newest viewer.
        final MyApplication app = (MyApplication)getApplication();
        app.laplaceViewer = this;
        keepScreenOn();

        // FLAG_SECURE is set only for non-debuggable builds. It applies on SDK 14 and later, or on
        // SDK 11 and later for one manufacturer matched by name.
        boolean secure = false;
        {
            ApplicationInfo ai = getApplicationContext().getApplicationInfo();
            if ((ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
                String manufacturer = android.os.Build.MANUFACTURER;
                boolean isSamsung = manufacturer != null && manufacturer.compareToIgnoreCase("samsung") == 0;
                secure = android.os.Build.VERSION.SDK_INT >= 14 || 
                        android.os.Build.VERSION.SDK_INT >= 11 && isSamsung;
            }
        }
        if (secure) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        // Starting value for the comparison in setBrightness.
        brightness = getWindow().getAttributes().screenBrightness;
        log.info("***** Starting LaplaceViewer ver." + getString(R.string.vj_app_version) + " ****");
        final Intent intent = getIntent();

        if (intent != null) {
            log.info("Start by Intent");
            // Reads the GCM path, content id, session bytes, viewer kind (-1 if absent) and
            // automatic bookmark. If the session fails to start, an error is posted and setup
            // continues.
            String gcmPath = intent.getStringExtra("uri");
            contentId = intent.getStringExtra("content id");
            byte[] sessionId = intent.getByteArrayExtra("session id");
            int mode = intent.getIntExtra("viewer kind", -1);
            autoBookmark = intent.getStringExtra("auto bookmark");

            gcmAccessor = new GcmFileAccessor();
            try {
                gcmAccessor.startSession(this, gcmPath, contentId, sessionId, mode);
            } catch (ExternalException e) {
                showError(e);
            } catch (NullPointerException e) {
                showError(e);
            }

            // ContentFileReader receives the accessor even when startSession failed.
            ContentFileReader.setup(gcmAccessor, this);

            String key = null;
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                log.info("Bundle is Available");
                // Font files are loaded from the three extras only in the AltOffFlags state, and
                // only when all three extras are present.
                if (StateHolder.state.getClass() == AltOffFlags.class) {
                    // FontPath設定
                    String syueimain = bundle.getString(getString(R.string.vj_intent_dataname_syueimain));
                    String syueikigo = bundle.getString(getString(R.string.vj_intent_dataname_syueikigo));
                    String syueigaiji = bundle.getString(getString(R.string.vj_intent_dataname_syueigaiji));
                    if (syueimain != null && syueikigo != null && syueigaiji != null) {
                        FontLoader.loadFromFiles(syueimain, syueikigo, syueigaiji);
                        log.info("Set Font Path : " + syueimain);
                    }
                }

                // ショップIDを取得
                shopId = bundle.getString(getString(R.string.vj_intent_dataname_shopid));

                // The master key bytes, or null when the extra or the whole bundle is missing, go
                // both to CpKeyHolder and to the cipher checksum. Every launch therefore replaces
                // the previous key.
                key = bundle.getString(getString(R.string.vj_intent_dataname_cpmasterkey));
                if (key != null) {
                    CpKeyHolder.setMasterKey(key.getBytes());
                    BookReader2.cipher.updateChecksum(key.getBytes());
                } else {
                    CpKeyHolder.setMasterKey(null);
                    BookReader2.cipher.updateChecksum((byte[])null);
                }
            } else {
                CpKeyHolder.setMasterKey(null);
                BookReader2.cipher.updateChecksum((byte[])null);
            }

            // readBookInfo depends on contentId and gcmAccessor set above. Its failures appear as
            // error dialogs without stopping onCreate.
            try {
                readBookInfo();
            } catch (Exception e1) {
                showError(e1);
            }
        }

        // The SD card is watched when the book path lies under external storage, or when the state
        // is OnFlags or AltOnFlags.
        if (bookUri != null && bookUri.toString().indexOf(Environment.getExternalStorageDirectory().toString()) != -1
                       || (StateHolder.state.getClass() == OnFlags.class || StateHolder.state.getClass() == AltOnFlags.class)) {
            usesSdcard = true;
        }

        if (usesSdcard && Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED) != 0) {
            showSdRemoved();
        } else {
            // Permission is checked only for a .book file (spread) when a shop id was given.
            if (DotBookStore.spread && shopId != null) {
                bookAllowed = CpKeyHolder.isBookAllowed(bookUri.getPath(), shopId);
            } else {
                bookAllowed = true;
            }

            if (bookAllowed) {
                DrmUtils.isSupported();
                // requestWindowFeature must come before setContentView. The screen size is zero
                // until initViewer measures it.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                this.context = this;
                DotBookStore.activity = this;
                DotBookStore.setScreenSize(0, 0);
                setContentView(R.layout.vj_main);
                final ViewGroup rootGroup = (ViewGroup)findViewById(R.id.vj_layout_main_root);
                // Three BookViews with ids 0, 1 and 2 form the ring that showPage rotates through.
                // currentPage ends up as the last view added.
                viewFlipper = new SafeViewFlipper(this);
                rootGroup.addView(viewFlipper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        		final int[] PAGE_SLOTS = new int[]{0, 1, 2};
        		pageViewIds = new int[PAGE_SLOTS.length];
                for (int i = 0; i < PAGE_SLOTS.length; i++) {
                    this.currentPage = new BookView(this);
                    this.currentPage.setId(i);
                    viewFlipper.addView(this.currentPage);
                    pageViewIds[i] = i;
                }
                gestureDetector = new GestureDetector(this, gestureListener);
                progressDialog = null;
                loaderThread = null;
                // Loading waits for the first window focus, when the layout has its size.
                firstFocusPending = true;
            } else {
                // A denied book only shows a non-cancelable dialog; the viewer's views and gesture
                // detector are not set up.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                //設定
                builder.setTitle(R.string.vj_dialog_title_denybook)
                       .setMessage(R.string.vj_dialog_message_denybook)
                       .setPositiveButton(R.string.vj_dialog_button_denybook, new DialogOkClickListener(this))
                       .setCancelable(false);
                //作成
                AlertDialog dialog = builder.create();
                dialog.setOnKeyListener(new SearchKeyListener(this));
                dialog.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item ids match the cases in onMenuItemSelected. Submenu headers use id 0, which does
        // nothing there, and item 3 is added in onPrepareOptionsMenu. Settings (4) is offered only
        // outside comic mode.
        menu.add(Menu.NONE, 1, 0, R.string.vj_menu_backList).setIcon(R.drawable.vj_menu_desk);
        menu.add(Menu.NONE, 2, 1, R.string.vj_menu_bookmark).setIcon(R.drawable.vj_menu_bookmark);
        SubMenu subMenu = menu.addSubMenu(Menu.NONE, 0, 2, R.string.vj_menu_move).setIcon(R.drawable.vj_menu_navi);
        subMenu.add(1, 5, 0, R.string.vj_menu_move_bookmark);
        subMenu.add(1, 6, 1, R.string.vj_menu_move_index);
        subMenu.add(1, 7, 2, R.string.vj_menu_move_any);
        subMenu = menu.addSubMenu(Menu.NONE, 0, 4, R.string.vj_menu_help).setIcon(R.drawable.vj_menu_help);
        subMenu.add(1, 8, 0, R.string.vj_menu_help_title);
        subMenu.add(1, 9, 1, R.string.vj_menu_bookinfo);
        subMenu.add(1, 10, 2, R.string.vj_menu_about);
        if (!DotBookStore.comicMode) {
            menu.add(Menu.NONE, 4, 5, R.string.vj_menu_setting).setIcon(R.drawable.vj_menu_setting);
        }
        return true;
    }

    /**
     * アクティビティを破棄する。<br>
     * 最後のビューワが破棄された場合はプロセスを終了する。
     */
    @Override
    protected void onDestroy() {
        // When other viewers are still alive, the count is set to 1. When the last one goes, the
        // whole process is killed, which also ends any thread still running.
        super.onDestroy();
        closing = true;
        LaplaceViewer.instanceCount--;
        if (LaplaceViewer.instanceCount != 0) {
            LaplaceViewer.instanceCount = 1;
        } else {
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Key-downs are swallowed while isDotBookLoaded() is true.
        if (DotBookStore.isDotBookLoaded()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * <code>keyCode</code>の値を持つ<code>KeyEvent</code>事象の処理をする。
     * 
     * @param keyCode KeyEvent.KEYCODE_* の値
     * @param event 処理するイベント
     * @return  処理しきった時点で<code>true</code>。次のハンドラにも渡す場合は<code>false</code>。
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Back closes the viewer, with history saved, on release rather than on press. Held-key
        // repeats are ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK //戻るキー
                && event.getRepeatCount() == 0) {//キーの押しっぱなしではない
            finishViewer(true);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem pItem) {
        super.onMenuItemSelected(featureId, pItem);
        switch (pItem.getItemId()) {
          case 0: {
              break;
          }
          case 1: { // 本棚へ戻る
              // The desk app is launched first, and finishViewer runs only if that launch does not
              // throw.
              try {
                  gcmAccessor.launchDeskPackage(this);
                  finishViewer(true);
              } catch (Exception e) {
                  showError(e);
              }
              break;
          }
          case 2: { // ブックマーク追加
              if (toast != null) {
                  toast.cancel();
                  toast = null;
              }

              // The raw position is stored as the bookmark value. The display string is a 1-based
              // page in comic mode, where currentPosition -1 counts as page 1, and a percentage
              // otherwise. For example, page index 49 of 100 gives 4900/99 = 49%, the last page
              // gives 100% and a one-page book gives 0%.
              long bookmark = DotBookStore.getPosition();
              try {
                  String bookmarkString = Long.toString(bookmark);
                  String bookmarkStringForGcmBookmark;
                  if (DotBookStore.comicMode) {
                      int page = DotBookStore.currentPosition;
                      if (page == -1) {
                          page = 0;
                      }
                      page++;
                      bookmarkStringForGcmBookmark = Integer.toString(page);
                  } else {
                      int page = DotBookStore.getPagePosition();
                      int total = DotBookStore.getPageCount();
                      if (total <= 1) {
                          bookmarkStringForGcmBookmark = "0%";
                      } else {
                          bookmarkStringForGcmBookmark = new StringBuilder(Integer.toString(page * 100 / (total - 1))).append("%").toString();
                      }
                  }
                  log.verbose("GcmBookmarkString = " + bookmarkStringForGcmBookmark);
                  gcmAccessor.addBookmark(this, bookmarkString, bookmarkStringForGcmBookmark);
                  log.verbose("set Bookmark to GCM : " + bookmarkString);
              } catch (Exception e) {
                  showError(e);
              }

              // The done toast appears even when addBookmark failed and an error was posted.
              toast = Toast.makeText(this, R.string.vj_set_bookmark_done, Toast.LENGTH_SHORT);
              toast.setGravity(Gravity.CENTER, 0, 0);
              toast.show();
              break;
          }
          case 3: { // 自動回転の切り替え
              // Item 3 toggles the fixed orientation. With none saved and auto-rotate on, the
              // current orientation is locked and saved; otherwise auto-rotate is switched on if
              // needed, the orientation reset and 0 saved. While a hardware keyboard blocks
              // rotation, it only shows a toast.
              if (rotationAllowed == false) {
                  if (toast != null) {
                      toast.cancel();
                      toast = null;
                  }
                  toast = Toast.makeText(this, R.string.vj_disable_rotation_setting, Toast.LENGTH_SHORT);
                  toast.setGravity(Gravity.CENTER, 0, 0);
                  toast.show();
              } else {
                  final OrientationHelper helper = new OrientationHelper();
                  int currentOrientation = helper.loadSavedOrientation(this);
                  final boolean isAutoRotateOn = helper.isAutoRotateOn(this);
                  log.verbose("orientation_stop " + String.valueOf(currentOrientation));
                  if (currentOrientation == 0 && isAutoRotateOn) {
                      if (toast != null) {
                          toast.cancel();
                          toast = null;
                      }
                      helper.restoreOrientation(this);
                      currentOrientation = helper.detectOrientation(this);
                      toast = Toast.makeText(this, getString(R.string.vj_msg_orientation_stop), Toast.LENGTH_SHORT);
                      toast.setGravity(Gravity.CENTER, 0, 0);
                      toast.show();
                  } else {
                      if (toast != null) {
                          toast.cancel();
                          toast = null;
                      }
                      if (!isAutoRotateOn) {
                          helper.enableAutoRotate(this);
                      }
                      helper.resetOrientation(this);

                      toast = Toast.makeText(this, getString(R.string.vj_msg_orientation_start), Toast.LENGTH_SHORT);
                      toast.setGravity(Gravity.CENTER, 0, 0);
                      toast.show();
                      currentOrientation = 0;
                  }
                  // 設定を更新
                  helper.saveOrientation(this, currentOrientation);
              }
              break;
          }
          case 4: { // 設定
              // The position is stored before Preferences opens, and onActivityResult handles the
              // result under request code 1.
              savedPosition = DotBookStore.getPosition();
              final Intent intent = new Intent();
              intent.setClass(this, Preferences.class);
              startActivityForResult(intent, 1);
              break;
          }
          case 5: { // ブックマークへ移動
              long bookmarkPosition = 0;
              String strBookmark;
              try {
                  strBookmark = gcmAccessor.getBookmark(this);
                  log.verbose(new StringBuilder("get Bookmark from GCM : ").append(
                          (strBookmark == null) ? "--null--" : strBookmark).toString());
                  // A missing or empty bookmark gives -1 and the no-bookmark toast. If getBookmark
                  // throws, the error is shown and the page stays.
                  if (strBookmark == null || strBookmark.equals("")) {
                      bookmarkPosition = -1;
                  } else {
                      bookmarkPosition = parseBookmark(strBookmark);
                  }
              } catch (Exception e) {
                  showError(e);
                  break;
              }
              // A non-negative bookmark moves only when it maps to a page other than
              // currentPosition. -1, from a missing bookmark or from parseBookmark, shows the
              // no-bookmark toast.
              if (bookmarkPosition >= 0) {
                  int nextPage = DotBookStore.pageFromPosition(bookmarkPosition);
                  if (nextPage != DotBookStore.currentPosition) {
                      showPage(nextPage);
                  }
              } else {
                  if (toast != null) {
                      toast.cancel();
                      toast = null;
                  }
                  toast = Toast.makeText(this, R.string.vj_error_no_bookmark, Toast.LENGTH_SHORT);
                  toast.setGravity(Gravity.CENTER, 0, 0);
                  toast.show();
              }
              break;
          }
          case 6: { // 目次へ移動
              // A negative contents page means the book has none.
              final int NEXT_PAGE = DotBookStore.getContentsPage();
              if (NEXT_PAGE >= 0) {
                  if (NEXT_PAGE != DotBookStore.currentPosition) {
                      showPage(NEXT_PAGE);
                  }
              } else {
                  if (toast != null) {
                      toast.cancel();
                      toast = null;
                  }

                  toast = Toast.makeText(this, R.string.vj_error_no_contentspage, Toast.LENGTH_SHORT);
                  toast.setGravity(Gravity.CENTER, 0, 0);
                  toast.show();
              }
              break;
          }
          case 7: { // 指定ページへ移動
              // Here savedPosition holds a page index, not a position. The bar runs from 0 to
              // count-1 and is mirrored in vertical mode: page index 10 of 100 shows "11/100" with
              // progress 10, or 89 in vertical mode.
              savedPosition = DotBookStore.getPagePosition();
              int currentPage = (int)(savedPosition + 1);
              this.seekMax = DotBookStore.getPageCount();
              this.pageTotalSuffix = "/".concat(Integer.toString(seekMax));
              final LayoutInflater INFLATER = getLayoutInflater();
              seekDialogView = INFLATER.inflate(R.layout.vj_seekbar_dialog, null);
              seekPageText = (TextView)seekDialogView.findViewById(R.id.vj_dialog_text_progress);
              seekPageText.setText(new StringBuilder(Integer.toString(currentPage)).append(pageTotalSuffix).toString());
              seekBar = (SeekBar)seekDialogView.findViewById(R.id.vj_dialog_seekbar);
              seekBar.setMax(seekMax - 1);
              if (!DotBookStore.isVerticalMode()) {
                  seekBar.setProgress((int)savedPosition);
              } else {
                  seekBar.setProgress(seekBar.getMax() - (int)savedPosition);
              }
              seekBar.setOnSeekBarChangeListener(new PageSeekBarListener(this));
              seekDialogView.findViewById(R.id.vj_dialog_down_button).setOnClickListener(new PageNavClickListener(this));
              seekDialogView.findViewById(R.id.vj_dialog_up_button).setOnClickListener(new PageSeekClickListener(this));
              seekDialog = new AlertDialog.Builder(this)
                      .setTitle(R.string.vj_menu_move_text)
                      .setPositiveButton(R.string.vj_menu_move_go, new ConfirmClickListener(this))
                      .setNegativeButton(R.string.vj_menu_move_cancel, new CancelClickListener(this))
                      .setCancelable(false)
                      .setOnCancelListener(new DialogCancelListener(this))
                      .setOnKeyListener(new DialogKeyBlocker(this)).setView(seekDialogView)
                      .create();
              // The buttons are styled only after show(), because getButton can return null before
              // the dialog is shown.
              seekDialog.show();
              seekDialogShowing = true;
              seekDialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT,
                      ViewGroup.LayoutParams.WRAP_CONTENT);
              seekDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(
                      R.xml.vj_default_btn);
              seekDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(
                      R.xml.vj_default_btn);
              break;
          }
          case 8: { // ヘルプ表示
              final Intent intent = new Intent();
              intent.setClass(this, HelpView.class);
              startActivity(intent);
              break;
          }
          case 9: { // 書籍情報表示
              final Intent intent = new Intent();
              // For a .book file only its path is passed. Otherwise the title, author and
              // publisher come from the plist, each empty when missing. The icon path, or an empty
              // string, is passed in both cases.
              if (DotBookStore.spread) {
                  intent.putExtra(getString(R.string.vj_intent_currentdotbook_filepath), DotBookStore.bookPath);
              } else {
                  if (plist != null) {
                      if (plist.getTitle() != null) {
                          intent.putExtra(getString(R.string.vj_intent_dataneme_booktitle), plist.getTitle());
                      } else {
                          intent.putExtra(getString(R.string.vj_intent_dataneme_booktitle), "");
                      }
                      if (plist.getAuthor() != null) {
                          intent.putExtra(getString(R.string.vj_intent_dataneme_bookauthor), plist.getAuthor());
                      } else {
                          intent.putExtra(getString(R.string.vj_intent_dataneme_bookauthor), "");
                      }
                      if (plist.getPublisher() != null) {
                          intent.putExtra(getString(R.string.vj_intent_dataneme_bookpublisher), plist.getPublisher());
                      } else {
                          intent.putExtra(getString(R.string.vj_intent_dataneme_bookpublisher), "");
                      }
                      if (plist.getPublisher() != null) {
                          intent.putExtra(getString(R.string.vj_intent_dataneme_bookpublisher), plist.getPublisher());
                      }
                  } else {
                      intent.putExtra(getString(R.string.vj_intent_dataneme_booktitle), "");
                      intent.putExtra(getString(R.string.vj_intent_dataneme_bookauthor), "");
                      intent.putExtra(getString(R.string.vj_intent_dataneme_bookpublisher), "");
                  }
              }
              if (iconPath != null) {
                  intent.putExtra(getString(R.string.vj_intent_dataneme_iconpath), iconPath);
              } else {
                  intent.putExtra(getString(R.string.vj_intent_dataneme_iconpath), "");
              }
              intent.setClass(this, AboutBook.class);
              startActivity(intent);
              break;
          }
          case 10: { // ビューワ情報表示
              final Intent intent = new Intent();
              intent.setClass(this, BookViewerAbout.class);
              startActivity(intent);
              break;
          }
          default: {
              // Ids not handled above only show the not-supported toast.
              log.verbose("ItemId :" + pItem.getItemId());
              if (toast != null) {
                  toast.cancel();
                  toast = null;
              }
              toast = Toast.makeText(this, getString(R.string.vj_not_supported), Toast.LENGTH_SHORT);
              toast.setGravity(Gravity.CENTER, 0, 0);
              toast.show();
          }
        }
        return true;
    }

    @Override
    public void onPause() {
        log.verbose("onPause()");
        // In a special layout, a closing viewer also saves the automatic bookmark here.
        if (DotBookStore.isSpecialLayout() && closing && bookUriString != null) {
            saveBookmark();
        }
        // The SD receiver is registered in onResume and removed here, so it listens only while the
        // viewer is in the foreground.
        if (sdcardReceiver != null) {
            unregisterReceiver(sdcardReceiver);
            sdcardReceiver = null;
            log.verbose("unregistered SdcardReceiver");
        }
        if (seekDialog != null && seekDialog.isShowing()) {
            seekDialog.dismiss();
            seekDialog = null;
        }
        if (attentionDialog != null && attentionDialog.isShowing()) {
            attentionDialog.dismiss();
            attentionDialog = null;
        }
        // The GCM file is closed on every pause; onResume calls gcmAccessor.resume.
        gcmAccessor.closeFile(this);
        // Unless suppressStop ran, an active load is asked to close and the main thread waits
        // until isDotBookLoaded() is false, checking every 100 ms.
        if (!stopSuppressed && DotBookStore.isDotBookLoaded()) {
            // 読み込みスレッドを停止
            log.error("running operation thread. stop thread.");
            DotBookStore.beginClose();
            while (DotBookStore.isDotBookLoaded()) {
                try {
                    Thread.sleep(100);
                    log.debug("thread stop wait.");
                } catch (Exception e) {
                    log.error("Thread sleep failed. " + e.getMessage());
                }
            }
            log.info("Stop thread. next operation start.");
        }
        super.onPause();
    }

    /**
     * 回転メニューを設定する。
     * 
     * @param menu メニューの実体
     * @return 常に<code>true</code>
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Item 3 is removed and re-added each time the menu opens, so its label follows the
        // current state. It reads "rotation on" when an orientation is saved or rotation cannot
        // change, and "rotation off" otherwise.
        menu.removeItem(3);
        final OrientationHelper helper = new OrientationHelper();
        if (helper.isAutoRotateOn(this) && rotationAllowed) {
        	final int currentOrientation = helper.loadSavedOrientation(this);
            log.verbose("orientation_stop+String.valueOf(orientation_stop)");
            if (currentOrientation != 0) {
                menu.add(Menu.NONE, 3, 3, R.string.vj_menu_rotation_on).setIcon(R.drawable.vj_menu_rotate);
            } else {
                menu.add(Menu.NONE, 3, 3, R.string.vj_menu_rotation_off).setIcon(R.drawable.vj_menu_norotate);
            }
        } else {
            menu.add(Menu.NONE, 3, 3, R.string.vj_menu_rotation_on).setIcon(R.drawable.vj_menu_rotate);
        }
        return true;
    }
    
    @Override
    public void onRestart() {
        log.verbose("onRestart()");
        super.onRestart();
    }

    @Override
    public void onResume() {
        log.verbose("onResume()");
        // The receiver reports to SdCardRemovedHandler and is created at most once between a
        // resume and the next pause.
        if (usesSdcard && sdcardReceiver == null) {
            // SdcardReceiverインスタンス設定
            sdcardReceiver = new SdcardReceiver(new SdCardRemovedHandler(this));
            registerReceiver(sdcardReceiver, SdcardReceiver.createIntentFilter());
            log.verbose("registered SdcardReceiver");
        }
        if (dragPending) {
            // 中断していたドラッグ/ズーム状態を復元
            if (dragScale == 0) {
                currentPage.changePosAndRedraw(dragDx, dragDy);
            } else {
                currentPage.changeScaleAndPosAndRedraw(dragDx, dragDy, dragScale);
            }
            zoomMode = true;
            dragPending = false;
        }

        try {
            gcmAccessor.resume(this);
        } catch (NullPointerException e) {
            showError(e);
        } catch (ExternalException e) {
            showError(e);
        }

        // The card may have been removed while the viewer was paused; if so, the SD error is
        // shown.
        if (usesSdcard && SdcardReceiver.isMediaUnmounted()) {
            showSdRemoved();
        }
        // The stop suppression applies to a single pause only.
        stopSuppressed = false;
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.lastOrientation = Configuration.ORIENTATION_LANDSCAPE;
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            this.lastOrientation = Configuration.ORIENTATION_PORTRAIT;
        }

        // An open hardware keyboard disables rotation, as in onConfigurationChanged.
        if (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
        	rotationAllowed = false;
        } else {
            rotationAllowed = true;
        }

        // A loader thread that ended without producing page content, for example one stopped by
        // onPause, is restarted here.
        if (!DotBookStore.hasPageContent()
                && loaderThread != null
                && loaderThread.getState() == Thread.State.TERMINATED) {
            log.verbose("RESTART initViewer.");
            initViewer(!DotBookStore.isSpecialLayout());
        }

        super.onResume();
    }

    @Override
    public void onStart() {
        log.verbose("onStart()");
        super.onStart();
    }

    @Override
    public void onStop() {
        log.verbose("OnStop()");
        // A pending configuration change is not carried past a stop.
        configChangePending = false;
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Uses the same time-based lock as dispatchKeyEvent; a touch before the lock time is
        // swallowed.
        if (inputLocked) {
            if (inputLockTime != 0 && inputLockTime <= event.getEventTime()) {
                inputLocked = false;
            } else {
                return true;
            }
        }
        if (touchEnabled) {
            // First pass, run only while touch is enabled. It decides between no mode, drag and
            // pinch (2) and records the points used by the later passes.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // comicDirty is cleared on each touch-down and set on release when the gesture was
                // mostly horizontal. The flip pass below flips only when it is set.
                DotBookStore.comicDirty = false;
                touchOrigin.set(event.getX(), event.getY());
                downPoint.set(event.getX(), event.getY());
                break;
            }
            case MotionEvent.ACTION_UP: {
                dragPending = false;
                final float moveX1 = event.getX();
                final float moveY1 = event.getY();
                // A drag that ends where dragging is allowed applies its last step, using
                // updatePos in unzoomed comic layout 1, and locks input until the current time.
                if ((touchMode == modeDrag)
                        && canDragPage()) {
                    float dx = moveX1 - touchOrigin.x;
                    float dy = moveY1 - touchOrigin.y;
                    currentPage = (BookView)viewFlipper.getCurrentView();
                    if (DotBookStore.comicMode && DotBookStore.layoutMode == 1 && !zoomMode) {
                        currentPage.updatePos(dx, dy);
                    } else {
                        currentPage.changePosAndRedraw(dx, dy);
                    }
                    inputLocked = true;
                    inputLockTime = SystemClock.uptimeMillis();
                    log.verbose("ACTION_UP : mode == DRAG");
                }
                // movex and movey compare the release point with the touch-down point. A swipe
                // from (300,400) to (200,420) gives |100| > |20|, so it counts as horizontal.
                final float movex = downPoint.x - moveX1;
                final float movey = downPoint.y - moveY1;
                log.debug("action orgmovex=" + movex + " orgmovey=" + movey);
                final float absmovex = Math.abs(movex);
                final float absmovey = Math.abs(movey);
                log.debug("action absmovex=" + absmovex + " absmovey=" + absmovey);
                if (absmovex > absmovey) {
                    // 横方向の操作
                    DotBookStore.comicDirty = true;
                }
                log.verbose("ACTION_UP done");
                // ACTION_UP falls through into the ACTION_POINTER_UP case with touchMode already
                // none, so it reaches the line that sets touchOrigin to (-1,-1).
                touchMode = modeNone;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // Ending a pinch applies the final zoom around pinchCenter, and zoom mode stays on
                // only while the ratio is above 1. Returning here skips the gesture detector and
                // the flip pass.
                if (touchMode == 2) {
                    currentPage = (BookView)viewFlipper.getCurrentView();
                    currentPage.changeScaleAndPosAndRedraw(pinchCenter.x, pinchCenter.y, zoomRatio);
                    inputLocked = true;
                    inputLockTime = SystemClock.uptimeMillis();
                    zoomMode = zoomRatio > 1;
                    touchMode = modeNone;
                    log.verbose("ACTION_POINTER_UP ZOOM");
                    return true;
                }
                log.verbose("ACTION_POINTER_UP done");
                touchMode = modeNone;
                // While touchOrigin.x is -1, ACTION_MOVE cannot start a drag; the next touch-down
                // sets it again.
                touchOrigin.set(-1, -1);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // A drag starts once the larger axis of movement from touchOrigin exceeds 10 px.
                // For example, (12, 5) starts one and (8, 9) does not.
                if ((touchMode == modeNone) && (touchOrigin.x != -1)) {
                    final float moveX2 = event.getX();
                    final float moveY2 = event.getY();
                    final float newWidth = (touchOrigin.x <= moveX2) ? moveX2 - touchOrigin.x : touchOrigin.x - moveX2;
                    final float newHeight = (touchOrigin.y <= moveY2) ? moveY2 - touchOrigin.y : touchOrigin.y - moveY2;
                    lastSpacing = (newWidth >= newHeight) ? newWidth : newHeight;
                    if (lastSpacing > 10) {
                        touchMode = modeDrag;
                    }
                }
            }
            default:
                break;
            }
            // ドラッグ・ピンチ処理
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN: {
                // A second finger starts a pinch only when the fingers are more than 10 px apart.
                // Either way, any pending flip is cancelled.
                lastSpacing = pinchSpacing(event);
                if (lastSpacing > 10) {
                    midpoint(pinchCenter, event);
                    touchMode = 2;
                }
                flipPending = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (touchMode == modeDrag && canDragPage()) {
                    {
                        // touchOrigin moves after each step, so changePos gets only the step
                        // delta. The same delta is kept with dragScale 0 for onResume.
                        final float moveX = event.getX() - touchOrigin.x;
                        final float moveY = event.getY() - touchOrigin.y;
                        currentPage = (BookView)viewFlipper.getCurrentView();
                        currentPage.changePos(moveX, moveY);
                        dragPending = true;
                        dragDx = moveX;
                        dragDy = moveY;
                        dragScale = 0;
                        touchOrigin.x = event.getX();
                        touchOrigin.y = event.getY();
                        log.debug("ACTION_MOVE2 drag");
                        break;
                    }
                } else if (touchMode == 2) {
                    // The new ratio is the current scaled size plus the change in finger spacing
                    // times zoomRatio, divided by the largest screen dimension. It is then nudged
                    // 1% in the direction of change and clamped to the range 1..maxZoom. For
                    // example, size 800, dimension 800, ratio 1 and spacing 100 to 150 give
                    // 850/800 = 1.0625, times 1.01 = 1.073.
                    final float l1 = currentPage.getScaledSize();
                    final float l2 = currentPage.getMaxScreenDimension();
                    final float dist = pinchSpacing(event);
                    final float rdist = dist - lastSpacing;
                    float nl = l1 + rdist * zoomRatio;
                    float ratio = nl / l2;
                    if (ratio - zoomRatio > 0) {
                        ratio = ratio * 1.01f;
                    } else {
                        ratio = ratio * 0.99f;
                    }
                    ratio = (ratio > DotBookStore.maxZoom) ? DotBookStore.maxZoom : ratio;
                    // 1未満にはしない
                    ratio = (ratio < 1) ? 1 : ratio;

                    zoomRatio = ratio;
                    // The pinch state is kept in the static drag fields so that onResume can
                    // restore it.
                    dragPending = true;
                    dragDx = pinchCenter.x;
                    dragDy = pinchCenter.y;
                    dragScale = zoomRatio;

                    log.debug("pinch l1=" + l1 + " l2=" + l2 + " curdist=" + dist
                            + " olddist=" + lastSpacing + " dist=" + rdist + " nl=" + nl + " ratio=" + zoomRatio);

                    currentPage = (BookView)viewFlipper.getCurrentView();
                    currentPage.changeScaleAndPos(pinchCenter.x, pinchCenter.y, zoomRatio);
                    // Spacing and centre are read again after each step, so the next move measures
                    // only its own change.
                    lastSpacing = pinchSpacing(event);

                    if (lastSpacing > 10) {
                        midpoint(pinchCenter, event);
                        touchMode = 2;
                    }

                    log.debug("ACTION_MOVE2 pinch");
                }
                break;
            }
            default:
                break;
            }
            // ピンチ中は以降の処理をしない
            if (touchMode == 2) {
                return true;
            }
        }
        // The gesture detector sees every event that a pinch did not take, whether or not the page
        // is zoomed.
        gestureDetector.onTouchEvent(event);
        // Flip pass, run only when not zoomed. A release more than flipDistance (20 px) sideways
        // from the touch-down flips a page. Moving right goes forward in vertical mode and back in
        // horizontal mode, and moving left does the reverse.
        if (!zoomMode) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                flipPending = true;
                flipDownX = event.getX();
                log.debug("FlipTap on");
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (flipPending) {
                    // 横方向に操作していなければフリックしない
                    if (!DotBookStore.comicDirty) {
                        log.debug("not Flip!!");
                        flipPending = false;
                        break;
                    }
                    // For example, down at x=300 and up at x=250 gives DIFF -50, a left flick. In
                    // draggable states, canScroll lets the page scroll instead of flipping.
                    final int DIFF = (int)(event.getX() - flipDownX);
                    if (DIFF > flipDistance) {
                        if (DotBookStore.isVerticalMode()) {
                            if (DotBookStore.getPagePosition() >= (DotBookStore.getPageCount() - 1)) {
                                showEndDialog();
                                break;
                            }
                            if (canDragPage() && currentPage.canScroll(DIFF, 0)) {
                                break;
                            }
                            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_right_out));
                            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_right_in));
                            viewFlipper.showNext();
                        } else {
                            // A backward flick does nothing at page 0.
                            if (DotBookStore.getPagePosition() <= 0
                                    || canDragPage() && currentPage.canScroll(DIFF, 1)) {
                                break;
                            }
                            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_right_out));
                            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_right_in));
                            viewFlipper.showPrevious();
                        }
                    } else if (DIFF < -flipDistance) {
                        if (DotBookStore.isVerticalMode()) {
                            if (DotBookStore.getPagePosition() <= 0
                                    || canDragPage() && currentPage.canScroll(DIFF, 1)) {
                                break;
                            }
                            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_left_in));
                            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_left_out));
                            viewFlipper.showPrevious();
                        } else {
                            if (DotBookStore.getPagePosition() >= (DotBookStore.getPageCount() - 1)) {
                                showEndDialog();
                                break;
                            }
                            if (canDragPage() && currentPage.canScroll(DIFF, 0)) {
                                break;
                            }
                            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_left_in));
                            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_left_out));
                            viewFlipper.showNext();
                        }
                    } else {
                        // A shorter horizontal movement cancels the flip.
                        flipPending = false;
                    }

                    // Only a completed flip reaches this block. The early breaks above leave
                    // flipPending true but skip it, and comicDirty then stays set until the next
                    // touch-down clears it.
                    DotBookStore.comicDirty = false;
                    if (flipPending) {
                        currentFlipView = viewFlipper.getCurrentView();
                        currentSlot = indexOfViewId(currentFlipView.getId());
                        final BookView PAGE_VIEW = (BookView)currentFlipView;
                        inputLocked = true;
                        showPage(PAGE_VIEW.getPageIndex());

                        flipPending = false;
                    }
                }
            }
            default: {
                break;
            }
            }
        }
        return true;
    }

    /**
     * トラックボール操作時に呼ばれる。
     * 
     * @param event
     * 	トラックボールイベント
     * @return
     * 	処理した場合は<code>true</code>
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        float moveX;
        float moveY;
        if (inputLocked) {
            // Trackball events obey the same lock, and a lock time of 0 swallows them.
            if (inputLockTime == 0 || inputLockTime > event.getEventTime()) {
                return true;
            }
            inputLocked = false;
        }
        switch (event.getAction()) {
          case MotionEvent.ACTION_UP: {
              log.verbose("Called Trackball Up");
              // Releasing the trackball moves forward one page, or shows the end dialog on the
              // last page. When zoomed, it first leaves zoom: zoomMode turns false, so z is 1 and
              // the page is reset around the screen centre.
              if (DotBookStore.getPagePosition() >= (DotBookStore.getPageCount() - 1)) {
                  redrawHandler.scheduleReady();
                  showEndDialog();
                  break;
              }
              if (zoomMode && touchEnabled) {
                  currentPage = (BookView)viewFlipper.getCurrentView();
                  zoomMode = !zoomMode;
                  final float z = zoomMode ? 3F : 1F;
                  flipPending = !zoomMode;
                  touchMode = modeNone;
                  final float X = DotBookStore.screenWidth / 2F;
                  final float Y = DotBookStore.screenHeight / 2F;
                  currentPage.changeScaleAndPosAndRedraw(X, Y, z);
                  zoomRatio = z;
              }
              // The animation direction follows the reading direction, but showNext is used in
              // both modes.
              if (DotBookStore.isVerticalMode()) {
                  viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_right_out));
                  viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_right_in));
              } else {
                  viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_left_in));
                  viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_left_out));
              }
              viewFlipper.showNext();

              currentFlipView = viewFlipper.getCurrentView();
              currentSlot = indexOfViewId(currentFlipView.getId());

              final BookView PAGE_VIEW = (BookView)currentFlipView;
              showPage(PAGE_VIEW.getPageIndex());
              flipPending = false;
              return true;
          }
          case MotionEvent.ACTION_MOVE: {
              // Trackball offsets are multiplied by 100 before use. In zoom mode they pan the page
              // and schedule a delayed redraw.
              moveX = event.getX() * 100;
              moveY = event.getY() * 100;
              log.verbose("Called Trackball Move");

              if (zoomMode) {
                  currentPage = (BookView)viewFlipper.getCurrentView();
                  currentPage.changePosAndInvalidate(moveX, moveY);
                  redrawHandler.scheduleRedraw();
              } else {
                  // In layout mode 1, a mostly horizontal roll flips with no distance threshold,
                  // and any other roll pans the page.
                  if ((DotBookStore.layoutMode == 1)) {
                      if (Math.abs(moveX) > Math.abs(moveY) && redrawHandler.isReady()) {
                    	  // moveX > 0 advances in vertical mode and goes back otherwise. At either
                    	  // end, break leaves the switch and the event is reported as not handled.
                    	  if (moveX > 0) {
                              if (DotBookStore.isVerticalMode()) {
                                  if (DotBookStore.getPagePosition() >= (DotBookStore.getPageCount() - 1)) {
                                      redrawHandler.scheduleReady();
                                      showEndDialog();
                                      break;
                                  }
                                  viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_right_out));
                                  viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_right_in));
                                  viewFlipper.showNext();
                              } else {
                                  if (DotBookStore.getPagePosition() <= 0) {
                                      redrawHandler.scheduleReady();
                                      break;
                                  }
                                  viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_right_out));
                                  viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_right_in));
                                  viewFlipper.showPrevious();
                              }
                          } else {
                              if (DotBookStore.isVerticalMode()) {
                                  if (DotBookStore.getPagePosition() <= 0) {
                                      redrawHandler.scheduleReady();
                                      break;
                                  }
                                  viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_left_in));
                                  viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_left_out));
                                  viewFlipper.showPrevious();
                              } else {
                                  if (DotBookStore.getPagePosition() >= (DotBookStore.getPageCount() - 1)) {
                                      redrawHandler.scheduleReady();
                                      showEndDialog();
                                      break;
                                  }
                                  viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_left_in));
                                  viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_left_out));
                                  viewFlipper.showNext();
                              }
                          }

                          // Reached after a flip; the ring is rebuilt around the page the flipper
                          // now shows.
                          redrawHandler.scheduleReady();

                          currentFlipView = viewFlipper.getCurrentView();
                          currentSlot = indexOfViewId(currentFlipView.getId());

                          final BookView PAGE_VIEW = (BookView)currentFlipView;
                          showPage(PAGE_VIEW.getPageIndex());
                          flipPending = false;
                          return true;
                      }

                      currentPage = (BookView)viewFlipper.getCurrentView();
                      currentPage.changePosAndInvalidate(moveX, moveY);
                      return true;
                  }

                  // Elsewhere a mostly horizontal roll flips only from trackballFlipDistance (16)
                  // after scaling: 0.2 (20) flips, 0.1 (10) does not. Other rolls are consumed
                  // with no effect.
                  if (Math.abs(moveX) > Math.abs(moveY) && redrawHandler.isReady()) {
                      if (Math.abs(moveX) >= trackballFlipDistance) {
                          {
                              if (moveX > 0) {
                                  if (DotBookStore.isVerticalMode()) {
                                      if (DotBookStore.getPagePosition() >= (DotBookStore.getPageCount() - 1)) {
                                          redrawHandler.scheduleReady();
                                          showEndDialog();
                                          break;
                                      }
                                      viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_right_out));
                                      viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_right_in));
                                      viewFlipper.showNext();
                                  } else {
                                      if (DotBookStore.getPagePosition() <= 0) {
                                          redrawHandler.scheduleReady();
                                          break;
                                      }
                                      viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_right_out));
                                      viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_right_in));
                                      viewFlipper.showPrevious();
                                  }
                              } else {
                                  if (DotBookStore.isVerticalMode()) {
                                      if (DotBookStore.getPagePosition() <= 0) {
                                          redrawHandler.scheduleReady();
                                          break;
                                      }
                                      viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_left_in));
                                      viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_left_out));
                                      viewFlipper.showPrevious();
                                  } else {
                                      if (DotBookStore.getPagePosition() >= (DotBookStore.getPageCount() - 1)) {
                                          redrawHandler.scheduleReady();
                                          showEndDialog();
                                          break;
                                      }
                                      viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_left_in));
                                      viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.vj_push_left_out));
                                      viewFlipper.showNext();
                                  }
                              }
                          }
                          // Same rebuild after a flip past the threshold. The break paths at
                          // either end skip it, and the method then returns false.
                          redrawHandler.scheduleReady();

                          currentFlipView = viewFlipper.getCurrentView();
                          currentSlot = indexOfViewId(currentFlipView.getId());

                          final BookView PAGE_VIEW = (BookView)currentFlipView;
                          showPage(PAGE_VIEW.getPageIndex());
                          flipPending = false;
                      }
                  }
              }
              // Rolls that neither flip nor pan still count as handled.
              return true;
          }
          default: {
              break;
          }
        }
        // Other trackball actions, and flips blocked at either end, report the event as not
        // handled.
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once, on the first focus gain after onCreate set firstFocusPending. The window is
        // measured by then, so initViewer(true) can size the screen. Input is locked with time 0
        // until the first page is shown.
        if (firstFocusPending && hasFocus) {
            this.inputLocked = true;
            this.inputLockTime = 0;
            initViewer(true);
            final SharedPreferences pPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The attention dialog appears while this preference is true, which is its default.
            // saveAttentionSetting stores the choice under the same key, and the dialog's buttons
            // are wired to listener classes of this package.
            if (pPrefs.getBoolean(getString(R.string.vj_key_show_attention_setting), true) == true) {
                log.debug("Called showAttentionDialog");
                final LayoutInflater INFLATER = getLayoutInflater();
                View view = INFLATER.inflate(R.layout.vj_attention, null);
                attentionDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.vj_app_name)
                .setView(view)
                .setCancelable(false).create();
                view.findViewById(R.id.buttonJustNow).setOnClickListener(new HelpLaunchListener(this));
                view.findViewById(R.id.buttonLater).setOnClickListener(new DismissClickListener(this));
                view.findViewById(R.id.checkBoxHideNextTime).setOnClickListener(new ToggleClickListener(this));
                attentionDialog.show();
            }
            // Cleared after the first focus, so later focus changes, such as after a dialog
            // closes, do not reload the book.
            firstFocusPending = false;
        }
    }
}
