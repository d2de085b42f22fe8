package jp.co.welrirel.android.gp.dotbookviewer;

/** インターフェースFinishable - 終了を呼ぶための共通処理 */
public interface Finishable {

    /** 終了処理を行う */
    public void finish();
}
