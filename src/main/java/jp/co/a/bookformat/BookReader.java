/*
 * Reads a content file through a ContentFileReader. Each operation catches its own exceptions and
 * returns a default result instead of throwing. Every method branches on nativeMode; the path
 * constructor sets it false, so calls go to the reader that constructor opened. close() resets the
 * reader and drops it, and after that reads return their defaults. An instance made with the
 * no-argument constructor also returns defaults.
 */
package jp.co.a.bookformat;

import java.nio.ByteBuffer;

public final class BookReader {
    private static Logger log = new Logger("BookReader");
    private ContentFileReader reader = null;
    private DrmUtil nativeBridge = null;
    private String path = null;
    private boolean nativeMode = false;

    /**
     * Leaves reader null, so each read falls into its catch block and returns -1 or 0.
     */
    public BookReader() {
        reader = null;
        nativeBridge = null;
        path = null;
    }

    public BookReader(String path) {
        nativeBridge = null;
        reader = null;
        try {
            // Runs before the file is opened, so it happens even when opening then fails.
            DrmUtil.disable();
            reader = new ContentFileReader(path);
            nativeMode = false;
            this.path = path;
            log.info("open file: " + this.path);
        } catch (Exception ex) {
            log.error("BookReader:" + path + " construction failed." + "(" + ex.getMessage() + ")");
            try {
                if (nativeBridge != null) {
                    DrmUtil.init();
                }
                // reader is non-null here only when the ContentFileReader was created and a later
                // step threw, so the opened file is reset before it is dropped.
                if (reader != null) {
                    reader.reset();
                }
            } catch (Exception e) {
            }
            // After a failed open both fields are null, and later calls return their failure
            // defaults.
            nativeBridge = null;
            reader = null;
        }
    }

    public final int read(byte[] arr) {
        int ret = -1;
        try {
            if (nativeMode) {
                ret = DrmUtil.getVersion();
            } else {
                ret = reader.read(arr);
            }
        } catch (Exception localException) {
        }
        return ret;
    }

    /**
     * Reads through readBytes with n and logs the count and the elapsed milliseconds; a throwing
     * read returns -1 without logging.
     */
    public final int readTimed(byte[] arr, int n) {
        long t1 = System.currentTimeMillis();
        int ret = -1;
        try {
            if (nativeMode) {
                ret = DrmUtil.getErrorCode();
            } else {
                ret = reader.readBytes(arr, n);
            }
        } catch (Exception localException) {
            return ret;
        }
        long t2 = System.currentTimeMillis();
        log.debug("Read bytes=" + ret + " time=" + (t2 - t1) + "[ms]");
        return ret;
    }

    public final void close() {
        try {
            if (nativeMode) {
                DrmUtil.init();
            } else {
                reader.reset();
            }
        } catch (Exception localException) {
        }
        // Both fields are cleared even if the reset threw, so a later call only reaches a null
        // reference inside its own catch.
        nativeBridge = null;
        reader = null;
    }

    public final void seek(long pos) {
        try {
            if (nativeMode) {
                DrmUtil.release();
            } else {
                reader.seek(pos);
            }
        } catch (Exception localException) {
        }
    }

    /**
     * The file's length. Returns -1 when the call throws.
     */
    public final long length() {
        long ret = -1L;
        try {
            if (nativeMode) {
                DrmUtil.getStatus();
            } else {
                ret = reader.length();
            }
        } catch (Exception localException) {
        }
        return ret;
    }

    public final int readInt() {
        int ret = 0;
        try {
            if (nativeMode) {
                byte[] arr = new byte[4];
                DrmUtil.getVersion();
                ByteBuffer buf = ByteBuffer.wrap(arr, 0, 4);
                ret = buf.getInt();
            } else {
                ret = reader.readInt();
            }
        } catch (Exception localException) {
        }
        return ret;
    }

    public final short readShort() {
        short ret = 0;
        try {
            if (nativeMode) {
                byte[] arr = new byte[2];
                DrmUtil.getVersion();
                ByteBuffer buf = ByteBuffer.wrap(arr, 0, 2);
                ret = buf.getShort();
            } else {
                ret = reader.readShort();
            }
        } catch (Exception localException) {
        }
        return ret;
    }

    /**
     * Calls the static ContentFileReader.close() and, unlike close(), keeps the reader field set.
     */
    public final void reset() {
        try {
            if (!nativeMode) {
                ContentFileReader.close();
            }
        } catch (Exception localException) {
        }
    }
}
