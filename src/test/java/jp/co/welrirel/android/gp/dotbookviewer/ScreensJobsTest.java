/*
 * Opens the sample content through ViewerDriver, picks a menu id or presses a key, then reads the
 * intent the viewer sent from its Robolectric shadow. Where a test needs the screen that intent
 * names, it builds that activity from the intent by hand, since Robolectric records started
 * activities rather than running them. Relaunches keep the provider's state and the app's
 * preferences, so later starts see what the closed viewer left behind.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import bookshelf.BookshelfActivity;
import bookshelf.BookshelfProvider;
import jp.co.a.bookformat.DotBookStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 8 to 13: settings, help, book and viewer info, back to the shelf, closing, first start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensJobsTest {

    /**
     * Takes the oldest recorded start not yet read, so two calls in a row return two different
     * intents, and null once none is left.
     */
    private static Intent started(ViewerDriver driver) {
        return shadowOf(driver.viewer).getNextStartedActivity();
    }

    @Test
    public void settingsShowTheirValuesAndLayTheBookOutAgain() {
        ViewerDriver driver = ViewerDriver.open("legacy");
        // This is the page count at the default font size; the larger font set below must need
        // more pages.
        int pages = DotBookStore.getPageCount();
        driver.viewer.showPage(3);
        // Page numbers change when the book is laid out again, so the place is kept as the book
        // position where page 3 begins and turned back into a page afterwards.
        int start = DotBookStore.legacyBook.pageToPosition(3);
        driver.menu(4);
        Intent intent = started(driver);
        assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());

        Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        ListPreference size = (ListPreference) settings.getPreferenceScreen().findPreference("fontsize_setting");
        ListPreference kumi = (ListPreference) settings.getPreferenceScreen().findPreference("kumi_setting");
        assertEquals("現在の設定：中", size.getSummary());
        assertEquals("現在の設定：横書き", kumi.getSummary());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // Writing the preference directly, as choosing a list entry would, must change the summary
        // while the screen stays open.
        prefs.edit().putString("fontsize_setting", "大").commit();
        assertEquals("現在の設定：大", size.getSummary());

        // Returning from settings is played by calling onActivityResult with request code 1 and
        // RESULT_OK. The viewer then lays the book out again, and waitForLoad runs the looper
        // until that ends.
        driver.viewer.onActivityResult(1, Activity.RESULT_OK, null);
        bookshelf.ViewerStart.waitForLoad();
        assertTrue(DotBookStore.getPageCount() > pages);
        assertEquals(DotBookStore.legacyBook.positionToPage(start), driver.page());

        // The position is read again from the new page, so the second check measures only the
        // switch to vertical writing.
        start = DotBookStore.legacyBook.pageToPosition(driver.page());
        driver.menu(4);
        prefs.edit().putString("kumi_setting", "縦書き").commit();
        assertEquals("現在の設定：縦書き", kumi.getSummary());
        driver.viewer.onActivityResult(1, Activity.RESULT_OK, null);
        bookshelf.ViewerStart.waitForLoad();
        assertTrue(DotBookStore.isVerticalMode());
        assertEquals(DotBookStore.legacyBook.positionToPage(start), driver.page());
    }

    @Test
    public void helpOpensTheHelpPage() throws Exception {
        ViewerDriver driver = ViewerDriver.open("legacy");
        driver.menu(8);
        Intent intent = started(driver);
        HelpView help = Robolectric.buildActivity(HelpView.class, intent).setup().get();
        WebView page = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/vj_help.html", shadowOf(page).getLastLoadedUrl());
        // read() gives the first byte, or -1 at the end of the stream, so a value above 0 shows
        // the asset is bundled and not empty.
        assertTrue(help.getAssets().open("vj_help.html").read() > 0);
    }

    @Test
    public void bookInfoAndViewerInfo() {
        ViewerDriver driver = ViewerDriver.open("legacy");
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(driver.viewer);
        driver.viewer.onCreateOptionsMenu(menu);
        boolean bookInfo = false;
        for (int i = 0; i < menu.size(); i++) {
            // findItem is called on submenus only, so an item 9 at the top level would not make
            // this true.
            bookInfo |= menu.getItem(i).hasSubMenu() && menu.getItem(i).getSubMenu().findItem(9) != null;
        }
        assertTrue("the help menu offers book info", bookInfo);
        driver.menu(9);
        AboutBook about = Robolectric.buildActivity(AboutBook.class, started(driver)).setup().get();
        assertEquals("Sample Book  (Vol.1)", ((TextView) about.findViewById(R.id.vj_TextViewTitle)).getText().toString());
        assertEquals("著　者 ： Taro Yamada", ((TextView) about.findViewById(R.id.vj_TextViewAuthor)).getText().toString());
        assertEquals("発行所 ： Sample Press", ((TextView) about.findViewById(R.id.vj_TextViewPublisher)).getText().toString());

        driver.menu(10);
        BookViewerAbout viewerInfo = Robolectric.buildActivity(BookViewerAbout.class, started(driver)).setup().get();
        assertEquals("Core7 20110518-1", ((TextView) viewerInfo.findViewById(R.id.vj_TextViewCoreVersion)).getText().toString());
    }

    @Test
    public void backToTheBookshelf() {
        ViewerDriver driver = ViewerDriver.open("legacy");
        driver.menu(1);
        assertEquals(BookshelfActivity.class.getName(), started(driver).getComponent().getClassName());
        assertTrue(driver.viewer.isFinishing());
    }

    @Test
    public void theBackKeyClosesAndKeepsThePlace() {
        ViewerDriver driver = ViewerDriver.open("legacy");
        driver.viewer.showPage(3);
        long position = DotBookStore.getPosition();
        // Only the key-up event is sent, and it goes straight to onKeyUp, so closing is taken on
        // release.
        driver.viewer.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(driver.viewer.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(driver.viewer);
        // The keys are made from the folder and book file names, and the default of -1 would show
        // a missing key. The direction was never changed in this test, so 0 must be stored.
        assertEquals(position, prefs.getLong("legacy_sample.book.last_access_page", -1));
        assertEquals(0, prefs.getInt("legacy_sample.book.kumi_direction", -1));
        assertEquals(Long.toString(position), BookshelfProvider.autoBookmark("legacy"));

        // relaunch does not reset the provider, so viewerIntent passes this auto bookmark back and
        // the viewer must reopen on page 3.
        ViewerDriver again = ViewerDriver.relaunch("legacy", null);
        assertEquals(3, again.page());
    }

    @Test
    public void attentionDialogAtTheFirstStart() {
        ViewerDriver driver = ViewerDriver.open("legacy");
        AlertDialog attention = driver.viewer.attentionDialog;
        assertTrue(attention.isShowing());
        attention.findViewById(R.id.buttonJustNow).performClick();
        assertEquals(HelpView.class.getName(), started(driver).getComponent().getClassName());
        assertFalse(attention.isShowing());

        // Neither button hides the dialog for good, so the next start shows it again.
        driver = ViewerDriver.relaunch("legacy", null);
        attention = driver.viewer.attentionDialog;
        attention.findViewById(R.id.buttonLater).performClick();
        assertFalse(attention.isShowing());

        driver = ViewerDriver.relaunch("legacy", null);
        // Ticking the box is enough, even with the dialog left open: relaunch finishes this
        // viewer, and the next one must not create a dialog at all.
        driver.viewer.attentionDialog.findViewById(R.id.checkBoxHideNextTime).performClick();
        driver = ViewerDriver.relaunch("legacy", null);
        assertNull(driver.viewer.attentionDialog);
    }
}
