/*
 * setUpShelf must run before viewerIntent, since it clears the auto bookmarks the intent carries.
 * waitForLoad gives up after 20 seconds of wall time and then returns as if the load had ended.
 */
package bookshelf;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.a.bookformat.DotBookStore;
import jp.co.welrirel.android.gp.dotbookviewer.LaplaceViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the bookshelf app's part (the bookshelf is not available here) and no more. It
 * registers the provider stand-in and the bookshelf launcher, starts LaplaceViewer on a book of
 * the shelf with the bookshelf's extras, lets the first layout happen before the window gets
 * focus, waits for the load to end and saves the screen as target/viewer-start.png.
 * The book is -Dbook=FILE (default stubs/shelf/legacy/sample.book); its folder's name is the
 * content id and the folder above it the shelf.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerStart {
    public static final String AUTHORITY = "bookshelf.provider";

    /** Registers the bookshelf's provider on the shelf folder and its launcher activity. */
    public static void setUpShelf(Context context, File shelf) {
        BookshelfProvider.useShelf(shelf);
        Robolectric.setupContentProvider(BookshelfProvider.class, AUTHORITY);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(context, BookshelfActivity.class));
    }

    /** The intent the bookshelf starts the viewer with; the auto bookmark is the one it holds. */
    public static Intent viewerIntent(Context context, String contentId) {
        return new Intent(context, LaplaceViewer.class)
                .putExtra("uri", AUTHORITY)
                .putExtra("content id", contentId)
                .putExtra("session id", "bookshelf-session".getBytes())
                .putExtra("viewer kind", 1)
                .putExtra("auto bookmark", BookshelfProvider.autoBookmark(contentId));
    }

    /** Starts the viewer as a device does and waits until the book is laid out. */
    public static ActivityController<LaplaceViewer> launch(Intent intent) {
        ActivityController<LaplaceViewer> controller =
                Robolectric.buildActivity(LaplaceViewer.class, intent).create().start().resume().visible();
        idle();
        controller.windowFocusChanged(true);
        waitForLoad();
        return controller;
    }

    /** Runs the main looper until no load is running. */
    public static void waitForLoad() {
        long end = System.currentTimeMillis() + 20000;
        do {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        } while (DotBookStore.isDotBookLoaded() && System.currentTimeMillis() < end);
        // the loader clears the flag just before it posts its last message
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Bitmap screen(LaplaceViewer viewer) {
        View decor = viewer.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void start() throws IOException {
        File book = new File(System.getProperty("book", "stubs/shelf/legacy/sample.book")).getAbsoluteFile();
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        setUpShelf(context, book.getParentFile().getParentFile());
        LaplaceViewer viewer = launch(viewerIntent(context, book.getParentFile().getName())).get();
        File png = new File("target/viewer-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen(viewer).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("viewer-start: " + book + " -> " + png.getAbsolutePath());
    }
}
