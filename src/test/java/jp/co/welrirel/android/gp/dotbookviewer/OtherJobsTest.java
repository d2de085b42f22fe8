/*
 * Tests the remaining viewer jobs: in-book, web and mail links, search forward and back, the
 * brightness bar, the shop check on the book's key, error dialogs for an unknown book and a
 * removed card, and layout changes for picture books and screen rotation. Books are built on the
 * fly with LegacyBookWriter and opened through ViewerDriver, and other activities are built with
 * Robolectric alongside the viewer. Checks read the viewer's page, the intents it starts, its
 * window attributes, dialogs and the static DotBookStore state.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.EditText;
import android.widget.SeekBar;

import java.awt.Color;

import jp.co.a.bookformat.DotBookStore;
import jp.co.a.bookformat.LegacyBookWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 14 to 19: links, search, brightness, the shop check, errors and layout changes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherJobsTest {

    /**
     * Makes count numbered lines, like "word 0" to "word 39", to fill pages.
     */
    private static String lines(String word, int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append(word).append(' ').append(i).append('\n');
        }
        return text.toString();
    }

    @Test
    public void linksJumpReturnAndLeaveTheBook() throws Exception {
        // at the default size a line is 30 px high below a 20 px margin
        // the image ends its page, so the target starts the next one
        LegacyBookWriter writer = new LegacyBookWriter();
        String image = writer.image(LegacyBookWriter.png(60, 80, Color.BLUE));
        ViewerDriver driver = ViewerDriver.open(writer.write(
                "{>target|GO TO TARGET}\n{@http://localhost/a|HTTP LINK}\n{@mailto:reader@localhost|MAIL LINK}\n"
                + lines("filler", 40) + image + "{#target}{<|BACK}\n"), null);
        // The first line's centre is at 20 + 15 = 35 px, so this tap hits the link to the target,
        // which is past page 0.
        driver.tap(40, 35);
        int target = driver.page();
        assertTrue(target > 0);
        // On the target page the back link is on the first line, so the same tap returns to page
        // 0.
        driver.tap(40, 35);
        assertEquals(0, driver.page());

        // The second and third lines (centres at 65 and 95) are the web and mail links; each
        // starts an activity and leaves the page unchanged.
        driver.tap(40, 65);
        Intent web = shadowOf(driver.viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://localhost/a"), web.getData());
        driver.tap(40, 95);
        Intent mail = shadowOf(driver.viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:reader@localhost"), mail.getData());
        assertEquals(0, driver.page());
    }

    /**
     * Builds the search screen and types the search text into it.
     */
    private static search searchFor(String text) {
        search screen = Robolectric.buildActivity(search.class).setup().get();
        ((EditText) screen.findViewById(R.id.vj_editText_searchstring)).setText(text);
        return screen;
    }

    @Test
    public void searchShowsTheNextPageHoldingTheText() throws Exception {
        String body = lines("line", 40) + "NEEDLE\n" + lines("line", 40);
        ViewerDriver driver = ViewerDriver.open(new LegacyBookWriter().write(body), null);
        // The expected page is the one holding the needle's character position in the body.
        int expected = DotBookStore.legacyBook.positionToPage(body.indexOf("NEEDLE"));
        search screen = searchFor("NEEDLE");
        // In a horizontal book the left button searches backward from page 0 and finds nothing, so
        // the page stays 0.
        screen.findViewById(R.id.vj_search_left_button).performClick();
        assertEquals("the other button releases it", 0, driver.page());
        screen.findViewById(R.id.vj_search_right_button).performClick();
        assertEquals(expected, driver.page());

        ViewerDriver vertical = ViewerDriver.open(new LegacyBookWriter().vertical().write(body), null);
        expected = DotBookStore.legacyBook.positionToPage(body.indexOf("NEEDLE"));
        screen = searchFor("NEEDLE");
        // In a vertical book the buttons swap: the right one finds nothing and the left one finds
        // the needle.
        screen.findViewById(R.id.vj_search_right_button).performClick();
        assertEquals(0, vertical.page());
        screen.findViewById(R.id.vj_search_left_button).performClick();
        assertEquals(expected, vertical.page());
    }

    @Test
    public void brightnessBarSetsTheViewerWindow() {
        ViewerDriver driver = ViewerDriver.open("comic");
        VisualSetting setting = Robolectric.buildActivity(VisualSetting.class).setup().get();
        SeekBar bar = setting.findViewById(R.id.vj_seekbar_brightness);
        // The bar starts at 50, and progress 80 sets the viewer window's brightness to 0.8.
        assertEquals(50, bar.getProgress());
        bar.setProgress(80);
        assertEquals(0.8f, driver.viewer.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    private static Bundle shop(String id) {
        Bundle extras = new Bundle();
        extras.putString("ShopId", id);
        return extras;
    }

    @Test
    public void shopCheck() {
        // A ShopId that does not match the book's key shows the refusal, leaves no book loaded,
        // and OK closes the viewer.
        ViewerDriver other = ViewerDriver.open(ViewerDriver.SHELF, "legacy", shop("OTHER"));
        AlertDialog deny = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("この書籍はこのショップでは閲覧できません。", shadowOf(deny).getMessage().toString());
        assertEquals(null, DotBookStore.legacyBook);
        deny.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewerDriver.idle();
        assertTrue(other.viewer.isFinishing());

        // "SHOP01" matches the sample key, so the book opens and the viewer stays.
        ViewerDriver own = ViewerDriver.open(ViewerDriver.SHELF, "legacy", shop("SHOP01"));
        assertTrue(DotBookStore.getPageCount() > 0);
        assertFalse(own.viewer.isFinishing());
    }

    @Test
    public void providerErrorsAndCardRemoval() {
        ViewerDriver unknown = ViewerDriver.open(ViewerDriver.SHELF, "nothing", null);
        AlertDialog error = null;
        // Several dialogs may be shown, so the search keeps the last alert whose message ends with
        // error code 71002.
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            CharSequence message = (shown instanceof AlertDialog) ? shadowOf((AlertDialog) shown).getMessage() : null;
            if (message != null && message.toString().endsWith("(エラーコード:71002)")) {
                error = (AlertDialog) shown;
            }
        }
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewerDriver.idle();
        assertTrue(unknown.viewer.isFinishing());

        // The card is mounted while the viewer and the other screens open, then removed and
        // broadcast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ViewerDriver driver = ViewerDriver.open("legacy");
        Activity settings = Robolectric.buildActivity(Preferences.class).setup().get();
        Activity help = Robolectric.buildActivity(HelpView.class).setup().get();
        Activity about = Robolectric.buildActivity(BookViewerAbout.class).setup().get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///sdcard")));
        ViewerDriver.idle();
        assertEquals("SDカードが取り外されました。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Removal shows the card-removed message and closes the settings, help and about screens.
        assertTrue(settings.isFinishing() && help.isFinishing() && about.isFinishing());
    }

    @Test
    public void layoutFollowsTheScreen() throws Exception {
        LegacyBookWriter writer = new LegacyBookWriter();
        StringBuilder body = new StringBuilder("Pictures\n");
        // A body of five pictures after one line makes the book open in comic mode with its comic
        // flag set.
        for (int i = 0; i < 5; i++) {
            body.append(writer.image(LegacyBookWriter.png(60, 80, Color.BLUE)));
        }
        ViewerDriver.open(writer.write(body.toString()), null);
        assertTrue(DotBookStore.comicMode);
        assertTrue(DotBookStore.legacyBook.comicFlag);

        ViewerDriver driver = ViewerDriver.open("legacy");
        driver.viewer.showPage(3);
        // Positions of pages 3 and 1 are taken before the turn to landscape.
        int start = DotBookStore.legacyBook.pageToPosition(3);
        int second = DotBookStore.legacyBook.pageToPosition(1);
        RuntimeEnvironment.setQualifiers("+land");
        // The configuration change reloads the book, and waitForLoad waits for it before the
        // checks.
        driver.controller.configurationChange();
        bookshelf.ViewerStart.waitForLoad();
        assertTrue(DotBookStore.screenWidth > DotBookStore.screenHeight);
        // In landscape page 1 starts elsewhere, and the viewer shows the page that now holds the
        // old page 3's start.
        assertTrue(DotBookStore.legacyBook.pageToPosition(1) != second);
        assertEquals(DotBookStore.legacyBook.positionToPage(start), driver.page());
    }
}
