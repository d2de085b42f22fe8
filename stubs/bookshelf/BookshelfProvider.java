/*
 * Checks the content's folder before anything else, so an unknown client id fails even at
 * SESSION_START. SESSION_START makes a new random session key and returns it through
 * ShadowNativeCrypto.transform, with the mode's sign bit cleared; every later command must carry
 * that key in hex. The key and the bookmarks live in static fields shared by all instances until
 * useShelf resets them.
 */
package bookshelf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the bookshelf app's content provider (not available). It answers the URIs
 * GcmFileAccessor builds, content://AUTHORITY/MODE/KEY/COMMAND/CLIENT/..., with a status row
 * (0, or an error code and "title:::text") and then the data rows. The shelf is a folder with one
 * sub-folder per content id.
 */
public class BookshelfProvider extends ContentProvider {
    public static final int BAD_SESSION = 71001;
    public static final int UNKNOWN_CONTENT = 71002;
    public static final int UNKNOWN_FILE = 71003;
    public static final int UNKNOWN_COMMAND = 71004;

    private static File shelf = new File("stubs/shelf");
    private static String sessionKey = null;
    private static final Map<String, String[]> bookmarks = new HashMap<String, String[]>();
    private static final Map<String, String> autoBookmarks = new HashMap<String, String>();

    /** Points the provider at a shelf and forgets the session and the bookmarks. */
    public static void useShelf(File folder) {
        shelf = folder;
        sessionKey = null;
        bookmarks.clear();
        autoBookmarks.clear();
    }

    /** The bookmark of a content as {position, label}, or null. */
    public static String[] bookmark(String contentId) {
        return bookmarks.get(contentId);
    }

    /** Stores a bookmark as the bookshelf's own screens would. */
    public static void putBookmark(String contentId, String position, String label) {
        bookmarks.put(contentId, new String[] {position, label});
    }

    public static String autoBookmark(String contentId) {
        return autoBookmarks.get(contentId);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        List<String> segments = uri.getPathSegments();
        int mode = Integer.parseInt(segments.get(0));
        String key = segments.get(1);
        String command = segments.get(2);
        String client = segments.get(3);
        List<String> rest = segments.subList(4, segments.size());
        File folder = new File(shelf, client);
        if (!folder.isDirectory()) {
            return error(cursor, UNKNOWN_CONTENT, "コンテンツが見つかりません。");
        }
        if (command.equals("SESSION_START")) {
            byte[] id = ShadowNativeCrypto.transform(mode & 0x7fffffff, fromHex(key));
            if (id.length == 0) {
                return error(cursor, BAD_SESSION, "セッションを開始できません。");
            }
            byte[] fresh = new byte[8];
            new SecureRandom().nextBytes(fresh);
            sessionKey = toHex(fresh);
            cursor.addRow(new Object[] {0L, "OK:::OK"});
            cursor.addRow(new Object[] {ShadowNativeCrypto.transform(mode & 0x7fffffff, fresh), ""});
            return cursor;
        }
        if (!key.equals(sessionKey)) {
            return error(cursor, BAD_SESSION, "セッションが無効です。");
        }
        switch (command) {
            case "GET_FILE_LIST": {
                String types = ":" + (rest.isEmpty() ? "" : rest.get(0));
                cursor.addRow(new Object[] {0L, "OK:::OK"});
                for (File file : folder.listFiles()) {
                    String name = file.getName();
                    if (file.isFile() && types.contains(":" + name.substring(name.lastIndexOf('.') + 1) + ":")) {
                        cursor.addRow(new Object[] {name, file.length()});
                    }
                }
                return cursor;
            }
            case "GET_FILE_SIZE": {
                File file = new File(folder, String.join("/", rest));
                if (!file.isFile()) {
                    return error(cursor, UNKNOWN_FILE, "ファイルが見つかりません。");
                }
                cursor.addRow(new Object[] {0L, "OK:::OK"});
                cursor.addRow(new Object[] {file.length(), ""});
                return cursor;
            }
            case "GET_FILE_PARTS": {
                File file = new File(folder, String.join("/", rest.subList(2, rest.size())));
                if (!file.isFile()) {
                    return error(cursor, UNKNOWN_FILE, "ファイルが見つかりません。");
                }
                long offset = Long.parseLong(rest.get(0));
                int size = (int) Math.max(0, Math.min(Long.parseLong(rest.get(1)), file.length() - offset));
                byte[] data = new byte[size];
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    in.seek(offset);
                    in.readFully(data);
                } catch (IOException e) {
                    return error(cursor, UNKNOWN_FILE, e.getMessage());
                }
                cursor.addRow(new Object[] {0L, "OK:::OK"});
                cursor.addRow(new Object[] {(long) size, data});
                return cursor;
            }
            case "ADD_BOOKMARK":
                // .../0/label/position, as GcmFileAccessor.addBookmark writes them
                bookmarks.put(client, new String[] {rest.get(2), rest.get(1)});
                break;
            case "GET_BOOKMARK": {
                cursor.addRow(new Object[] {0L, "OK:::OK"});
                String[] mark = bookmarks.get(client);
                if (mark != null) {
                    cursor.addRow(new Object[] {mark[0], mark[1]});
                }
                return cursor;
            }
            case "ADD_AUTO_BOOKMARK":
                autoBookmarks.put(client, rest.get(0));
                break;
            case "GET_DESK_PACKAGE":
                cursor.addRow(new Object[] {0L, "OK:::OK"});
                cursor.addRow(new Object[] {getContext().getPackageName(), BookshelfActivity.class.getName()});
                return cursor;
            case "CLOSE_FILE":
            case "RESUME":
                break;
            default:
                return error(cursor, UNKNOWN_COMMAND, command);
        }
        cursor.addRow(new Object[] {0L, "OK:::OK"});
        return cursor;
    }

    private static Cursor error(MatrixCursor cursor, int code, String text) {
        cursor.addRow(new Object[] {(long) code, "エラー:::" + text});
        return cursor;
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
