/*
 * Plays both the bookshelf and the user for tests. open prepares a shelf and starts LaplaceViewer
 * through ViewerStart, and the instance methods feed that viewer menu picks, keys, swipes and
 * taps. Each then runs the main looper, so work the action posted is done before a test checks the
 * result. relaunch finishes the viewer held in current first, so whatever it left in the provider
 * and preferences reaches the next start, while open resets the provider.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import bookshelf.ViewerStart;
import jp.co.a.bookformat.DotBookStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Starts the viewer as the bookshelf does, then acts as its user. */
final class ViewerDriver {
    /**
     * The path is resolved against the working directory when the class loads, and the sample
     * content ids are the names of its sub-folders.
     */
    static final File SHELF = new File("stubs/shelf").getAbsoluteFile();

    /** The viewer last started; it is closed before another starts, as one viewer runs at a time. */
    private static ViewerDriver current = null;

    final ActivityController<LaplaceViewer> controller;
    final LaplaceViewer viewer;

    private ViewerDriver(ActivityController<LaplaceViewer> controller) {
        this.controller = controller;
        this.viewer = controller.get();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens a content of the sample shelf. */
    static ViewerDriver open(String contentId) {
        return open(SHELF, contentId, null);
    }

    /** Opens a book made by a test, as the one content of a fresh shelf. */
    static ViewerDriver open(byte[] book, Bundle extras) throws Exception {
        File shelf = Files.createTempDirectory("shelf").toFile();
        // the viewer keeps a book's direction under its folder and file name
        File folder = new File(shelf, shelf.getName());
        folder.mkdirs();
        Files.write(new File(folder, "test.book").toPath(), book);
        return open(shelf, folder.getName(), extras);
    }

    static ViewerDriver open(File shelf, String contentId, Bundle extras) {
        ViewerStart.setUpShelf(context(), shelf);
        return relaunch(contentId, extras);
    }

    /** Starts the viewer again on the same shelf, with the auto bookmark the provider holds. */
    static ViewerDriver relaunch(String contentId, Bundle extras) {
        // A viewer that already closed itself, for example through the back key, is not finished a
        // second time.
        if (current != null && !current.viewer.isFinishing()) {
            current.viewer.finishViewer(false);
        }
        Intent intent = ViewerStart.viewerIntent(context(), contentId);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // launch runs the looper until the load ends or its time limit passes.
        current = new ViewerDriver(ViewerStart.launch(intent));
        return current;
    }

    static void idle() {
        ViewerStart.idle();
    }

    /** Lets time pass on the main looper. */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void menu(int id) {
        // The item is a fake carrying only the id; idle then runs what the choice posted to the
        // main looper.
        viewer.onMenuItemSelected(0, new RoboMenuItem(id));
        idle();
    }

    void key(int code) {
        // Down and up share one time stamp, so the press has no length. The 600 ms of looper time
        // that follows lets work the key posted with a delay run too.
        long now = SystemClock.uptimeMillis();
        viewer.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        viewer.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        idle();
        later(600);
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        viewer.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    void swipe(float fromX, float toX) {
        // Every swipe stays on the row y 200, with one move at the midpoint: a swipe from 400 to
        // 100 passes through 250.
        float y = 200;
        touch(MotionEvent.ACTION_DOWN, fromX, y);
        touch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y);
        touch(MotionEvent.ACTION_UP, toX, y);
        idle();
        later(600);
    }

    /** A single tap, confirmed once the double-tap time has passed. */
    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        later(400);
    }

    int page() {
        return DotBookStore.getPagePosition();
    }

    Bitmap screen() {
        return ViewerStart.screen(viewer);
    }

    /** How many pixels of the screen are dark (text). */
    int darkPixels() {
        Bitmap screen = screen();
        int count = 0;
        // Only every second pixel in each direction is sampled, so the count is about a quarter of
        // the dark area.
        for (int y = 0; y < screen.getHeight(); y += 2) {
            for (int x = 0; x < screen.getWidth(); x += 2) {
                int pixel = screen.getPixel(x, y);
                // A pixel counts as dark when its red, green and blue sum below 200, and alpha is
                // not looked at. For example, 0xFF404040 sums 64 * 3 = 192 and counts.
                if ((pixel & 0xFF) + ((pixel >> 8) & 0xFF) + ((pixel >> 16) & 0xFF) < 200) {
                    count++;
                }
            }
        }
        return count;
    }
}
