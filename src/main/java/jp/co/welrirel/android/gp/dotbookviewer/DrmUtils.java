/*
 * Reports DRM support; isSupported returns true unconditionally and checks nothing about the
 * device or the book.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import jp.co.a.bookformat.Logger;

/** DRM Specific utilities */
public final class DrmUtils {
    private static Logger log = new Logger("DrmUt");

    static boolean isSupported() {
        return true;
    }

}
