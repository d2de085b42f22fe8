/*
 * Drives the viewer's menu jobs through ViewerDriver: pinch, double-tap and drag zoom, saving and
 * jumping to bookmarks, the contents page, the move-to-page dialog and the rotation lock. Each
 * test opens a sample book from the shelf, then sends touch events or menu items and reads the
 * page, zoom state, stored bookmark, toasts, dialogs or preferences. ViewerDriver.later moves time
 * forward so taps and animations settle, and idle runs pending work before a check.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import bookshelf.BookshelfProvider;
import jp.co.a.bookformat.DotBookStore;
import jp.co.a.bookformat.LegacyBookWriter;
import jp.co.a.bookformat.SampleBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 to 7: zoom, bookmarks, contents, move to page and the rotation lock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuJobsTest {

    /**
     * Builds one event with two pointers, ids 0 and 1, at the given points, as a pinch needs.
     */
    private static MotionEvent twoFingers(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] points = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = android.os.SystemClock.uptimeMillis();
        // Two pointers, no meta or button state, precision 1 and zero device, edge flags, source
        // and flags.
        return MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Two taps on the same spot 100 ms apart count as one double tap; the 600 ms wait lets the
     * zoom that follows finish.
     */
    private static void doubleTap(ViewerDriver driver) {
        driver.touch(MotionEvent.ACTION_DOWN, 160, 300);
        driver.touch(MotionEvent.ACTION_UP, 160, 300);
        ViewerDriver.later(100);
        driver.touch(MotionEvent.ACTION_DOWN, 160, 300);
        driver.touch(MotionEvent.ACTION_UP, 160, 300);
        ViewerDriver.later(600);
    }

    @Test
    public void pinchDoubleTapAndDragZoomAndPan() {
        ViewerDriver driver = ViewerDriver.open("legacy");
        driver.touch(MotionEvent.ACTION_DOWN, 100, 200);
        // The second finger goes down as pointer index 1, held in the action's index bits.
        driver.viewer.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 130, 240));
        // The fingers move from 50 px apart (30 by 40) to 150 px apart (90 by 120), which must
        // zoom in.
        driver.viewer.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 80, 170, 170, 290));
        driver.viewer.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 170, 170, 290));
        driver.touch(MotionEvent.ACTION_UP, 80, 170);
        assertTrue(driver.viewer.zoomRatio > 1);
        assertTrue(driver.viewer.zoomMode);

        ViewerDriver.later(600);
        // The screen is captured before the drag so the test can compare what the pan changes.
        Bitmap before = driver.screen();
        driver.touch(MotionEvent.ACTION_DOWN, 160, 200);
        driver.touch(MotionEvent.ACTION_MOVE, 130, 170);
        driver.touch(MotionEvent.ACTION_UP, 100, 140);
        ViewerDriver.later(600);
        assertFalse("a drag pans the zoomed page", before.sameAs(driver.screen()));

        // Back at page 0 the double tap starts from an unzoomed page: the first tap zooms to 3 and
        // the second returns to 1 and leaves zoom mode.
        driver.viewer.showPage(0);
        ViewerDriver.later(600);
        doubleTap(driver);
        assertEquals(3f, driver.viewer.zoomRatio, 0);
        doubleTap(driver);
        assertEquals(1f, driver.viewer.zoomRatio, 0);
        assertFalse(driver.viewer.zoomMode);
    }

    @Test
    public void bookmarksAreStoredAndFound() {
        ViewerDriver driver = ViewerDriver.open("legacy");
        int total = DotBookStore.getPageCount();
        driver.viewer.showPage(2);
        // Menu item 2 saves the bookmark for the current page.
        driver.menu(2);
        String[] mark = BookshelfProvider.bookmark("legacy");
        assertEquals(Long.toString(DotBookStore.getPosition()), mark[0]);
        // The label is the page as a percentage of the last page index; for page 2 of 5 pages that
        // is 2 * 100 / 4 = 50%.
        assertEquals(2 * 100 / (total - 1) + "%", mark[1]);
        assertEquals("しおりを保存しました。", ShadowToast.getTextOfLatestToast());
        driver.viewer.showPage(0);
        // Menu item 5 jumps to the stored bookmark, bringing the viewer back from page 0 to page
        // 2.
        driver.menu(5);
        assertEquals(2, driver.page());

        ViewerDriver comic = ViewerDriver.open("comic");
        comic.menu(5);
        assertEquals("しおりがありません。", ShadowToast.getTextOfLatestToast());
        comic.viewer.showPage(1);
        comic.menu(2);
        // An image book labels its bookmark with the one-based page number, so page index 1 gives
        // "2".
        assertEquals("2", BookshelfProvider.bookmark("comic")[1]);

        // A position that is not a number must bring up the invalid-bookmark dialog instead of a
        // move.
        BookshelfProvider.putBookmark("comic", "abc", "1");
        comic.menu(5);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("しおりの情報が正しくありません。", shadowOf(error).getMessage().toString());
    }

    @Test
    public void contentsPageAndItsAbsence() throws Exception {
        ViewerDriver driver = ViewerDriver.open("legacy");
        driver.viewer.showPage(3);
        // Menu item 6 jumps to the contents page, which is page 0 in the sample.
        driver.menu(6);
        assertEquals(0, driver.page());

        // A book without {toc} shows a toast instead of moving.
        ViewerDriver none = ViewerDriver.open(new LegacyBookWriter().write("No contents here.\\n"), null);
        none.menu(6);
        assertEquals("目次ページがありません。", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Menu item 7 opens the move-to-page dialog; the newest alert dialog is it.
     */
    private static AlertDialog seekDialog(ViewerDriver driver) {
        driver.menu(7);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void moveToPageDialog() throws Exception {
        ViewerDriver driver = ViewerDriver.open("legacy");
        int total = DotBookStore.getPageCount();
        driver.viewer.showPage(1);
        AlertDialog dialog = seekDialog(driver);
        TextView text = dialog.findViewById(R.id.vj_dialog_text_progress);
        SeekBar bar = dialog.findViewById(R.id.vj_dialog_seekbar);
        // The text shows one-based pages: page index 1 reads "2/total".
        assertEquals("2/" + total, text.getText().toString());
        dialog.findViewById(R.id.vj_dialog_up_button).performClick();
        assertEquals("3/" + total, text.getText().toString());
        // The up button moves to page index 2, which is also the bar's progress.
        assertEquals(2, bar.getProgress());
        dialog.findViewById(R.id.vj_dialog_down_button).performClick();
        // Setting progress 4 directly shows "5/total"; OK then moves the viewer to page index 4.
        bar.setProgress(4);
        assertEquals("5/" + total, text.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewerDriver.idle();
        assertEquals(4, driver.page());

        dialog = seekDialog(driver);
        ((SeekBar) dialog.findViewById(R.id.vj_dialog_seekbar)).setProgress(1);
        // Cancel leaves the page where it was even though the bar was moved to 1.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ViewerDriver.idle();
        assertEquals(4, driver.page());

        ViewerDriver vertical = ViewerDriver.open(SampleBooks.vertical(), null);
        dialog = seekDialog(vertical);
        bar = dialog.findViewById(R.id.vj_dialog_seekbar);
        // In a vertical book the bar runs the other way: page 0 sits at the bar's maximum.
        assertEquals(bar.getMax(), bar.getProgress());
        // The down button lowers the progress, which in a vertical book means the next page, shown
        // as "2/...".
        dialog.findViewById(R.id.vj_dialog_down_button).performClick();
        assertEquals(bar.getMax() - 1, bar.getProgress());
        assertEquals("2/" + DotBookStore.getPageCount(),
                ((TextView) dialog.findViewById(R.id.vj_dialog_text_progress)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewerDriver.idle();
        assertEquals(1, vertical.page());
    }

    @Test
    public void rotationLockAndItsRefusal() {
        ViewerDriver driver = ViewerDriver.open("legacy");
        // Auto-rotation is turned on first, since the lock is tested from that state.
        Settings.System.putInt(driver.viewer.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        // Menu item 3 toggles the lock: first it fixes portrait and stores ORIENTATION_PORTRAIT
        // under vj_ORIENTATION, then it unlocks and stores 0.
        driver.menu(3);
        assertEquals("画面の向きを固定しました。", ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, driver.viewer.getRequestedOrientation());
        assertEquals(Configuration.ORIENTATION_PORTRAIT,
                PreferenceManager.getDefaultSharedPreferences(driver.viewer).getInt("vj_ORIENTATION", -1));
        driver.menu(3);
        assertEquals("画面の回転を有効にしました。", ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, driver.viewer.getRequestedOrientation());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(driver.viewer).getInt("vj_ORIENTATION", -1));

        Configuration keyboard = new Configuration(driver.viewer.getResources().getConfiguration());
        keyboard.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        // With a hardware keyboard open, menu item 3 is refused with a toast.
        driver.viewer.onConfigurationChanged(keyboard);
        driver.menu(3);
        assertEquals("キーボードが開いているため、画面の回転は設定できません。", ShadowToast.getTextOfLatestToast());
    }
}
