/*
 * Shows a book's title, author, publisher and an optional icon. When the intent carries a book
 * file path, the details come from parsing that file with ContentInfo. Otherwise they come
 * straight from intent extras. The title gets a space inserted before its first opening bracket,
 * and author and publisher get Japanese labels. onStart reapplies a saved orientation when
 * auto-rotate is on.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.a.bookformat.ContentInfo;

public class AboutBook extends Activity {
	private ContentInfo bookSource = null;
	private String bookTitle = null;
	private String bookAuthor = null;
	private String bookPublisher = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = null;
		if (intent != null) {
			extras = intent.getExtras();
			if (extras != null) {
				// A book file path takes priority over the separate title, author and publisher
				// extras.
				String currentBookPath = extras.getString(getString(R.string.vj_intent_currentdotbook_filepath));
				if (currentBookPath != null) {
					bookSource = new ContentInfo();
					bookSource.parseFile(currentBookPath);

					String t = bookSource.getTitle();

					// For each listed ASCII or full-width opening bracket, the index of its first
					// occurrence in the title, or -1 when it is absent.
					int[] bracketIndexes = new int[] { t.indexOf('('),
							t.indexOf('{'), t.indexOf('['), t.indexOf('（'),
							t.indexOf('｛'), t.indexOf('［'), t.indexOf('「'),
							t.indexOf('『'), t.indexOf('〔'), t.indexOf('〈'),
							t.indexOf('《'), t.indexOf('【'), t.indexOf('＜'),
							t.indexOf('≪'), t.indexOf('<') };

					// cut ends as the smallest index above 0. A bracket at index 0 is ignored so
					// the title is never split before its first character. For "Title(Vol 1)", '('
					// is at 5, giving "Title (Vol 1)".
					int cut = -1;
					for (int i = 0; i < bracketIndexes.length; i++) {
						if (bracketIndexes[i] != -1 && bracketIndexes[i] != 0) {
							if (cut == -1) {
								cut = bracketIndexes[i];
							} else if (cut > bracketIndexes[i]) {
								cut = bracketIndexes[i];
							}
						}
					}

					if (cut != -1) {
						String t1 = t.substring(0, cut);
						String t2 = t.substring(cut, t.length());
						bookTitle = t1 + " " + t2;
					} else {
						bookTitle = t;
					}
					bookAuthor = "著　者 ： " + bookSource.getAuthor();
					bookPublisher = "発行所 ： " + bookSource.getPublisher();
				} else {
					bookTitle = extras
							.getString(getString(R.string.vj_intent_dataneme_booktitle));
					bookAuthor = "著　者 ： "
							+ extras.getString(getString(R.string.vj_intent_dataneme_bookauthor));
					bookPublisher = "発行所 ： "
							+ extras.getString(getString(R.string.vj_intent_dataneme_bookpublisher));
				}
			}
		}

		setContentView(R.layout.vj_bookabout);
		ImageView iv = (ImageView) findViewById(R.id.vj_ImageView01);
		// The icon path is read from extras in both branches. Without one, the ImageView is left
		// as the layout defines it.
		String iconPath = null;
		if (extras != null) {
			iconPath = extras.getString(getString(R.string.vj_intent_dataneme_iconpath));
		}
		if (iconPath != null) {
			Bitmap bm = BitmapFactory.decodeFile(iconPath);
			iv.setImageBitmap(bm);
		}

		TextView tv;
		tv = (TextView) findViewById(R.id.vj_TextViewTitle);
		tv.setText(bookTitle);

		tv = (TextView) findViewById(R.id.vj_TextViewAuthor);
		tv.setText(bookAuthor);

		tv = (TextView) findViewById(R.id.vj_TextViewPublisher);
		tv.setText(bookPublisher);

	}

	/**
	 * アクティビティ開始処理
	 */
	@Override
	public void onStart() {
		super.onStart();
		// When auto-rotate is on, a nonzero saved orientation is passed to restoreOrientation and
		// zero leads to resetOrientation.
		String orientation_stop;
		OrientationHelper helper = new OrientationHelper();
		if (helper.isAutoRotateOn(this)) {
			int orientation = helper.loadSavedOrientation(this);
			orientation_stop = String.valueOf(orientation);
			Log.v("BM orientation_stop", orientation_stop);
			if (orientation != 0) {
				helper.restoreOrientation(this);
			} else {
				helper.resetOrientation(this);
			}
		}
	}

}
