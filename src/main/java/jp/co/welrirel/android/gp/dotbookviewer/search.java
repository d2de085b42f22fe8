/*
 * Search screen activity: onCreate loads the vj_search layout, hooks the left and right buttons to
 * listeners that read searchText and call the viewer's findText, and keeps the soft keyboard
 * shown. The listeners are built when the object is created but read app and searchText only at
 * click time, after onCreate has set both.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class search extends Activity {

    MyApplication app = null;

    private Button leftButton = null;
    private Button rightButton = null;

    EditText searchText = null;

    private View.OnClickListener leftListener = new LeftSearchClickListener(this);
    private View.OnClickListener rightListener = new RightSearchClickListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (MyApplication)getApplication();

        // レイアウトセット
        setContentView(R.layout.vj_search);

        // ボタンのリスナーをセットする
        leftButton = (Button)findViewById(R.id.vj_search_left_button);
        leftButton.setOnClickListener(leftListener);
        rightButton = (Button)findViewById(R.id.vj_search_right_button);
        rightButton.setOnClickListener(rightListener);

        searchText = (EditText)findViewById(R.id.vj_editText_searchstring);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    }

}
