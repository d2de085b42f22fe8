/*
 * Click handler for a CheckBox that passes the inverse of the box's checked state to the viewer's
 * saveAttentionSetting.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.view.View;
import android.widget.CheckBox;

/**
 * チェックボックスを変更したとき
 * チェック状態の反転をビューアに渡す
 */
final class ToggleClickListener implements View.OnClickListener {

    /**
     * 対象のビューア
     */
    final LaplaceViewer viewer;

    /**
     * コンストラクタ
     * 
     * @param argViewer ビューア
     */
    ToggleClickListener(LaplaceViewer argViewer) {
        viewer = argViewer;
    }

    /**
     * クリック時
     */
    @Override
    public final void onClick(View v) {
        boolean checked = ((CheckBox) v).isChecked();
        // The box has already toggled when onClick runs, so a box that is now checked saves false.
        viewer.saveAttentionSetting(!checked);
    }
}
