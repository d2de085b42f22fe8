package bookshelf;

import android.app.Activity;

/**
 * Stand-in for the bookshelf app's launcher activity, which GET_DESK_PACKAGE names.
 */
public class BookshelfActivity extends Activity {
}
