/*
 * Click handler that closes the attention dialog held by the given LaplaceViewer whenever the view
 * it is attached to is clicked.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.view.View;

/**
 * クリック時にビューアのダイアログを閉じる
 */
final class DismissClickListener implements View.OnClickListener {

    /**
     * 対象のビューア
     */
    final LaplaceViewer viewer;

    /**
     * コンストラクタ
     * 
     * @param argViewer ビューア
     */
    DismissClickListener(LaplaceViewer argViewer) {
        viewer = argViewer;
    }

    /**
     * クリック時
     */
    @Override
    public final void onClick(View v) {
        viewer.attentionDialog.dismiss();
    }
}
