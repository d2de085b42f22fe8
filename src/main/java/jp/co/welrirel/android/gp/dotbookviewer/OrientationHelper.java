/*
 * Keeps one cached screen orientation, savedOrientation, in a static field and persists it in the
 * default shared preferences under "vj_ORIENTATION". detectOrientation and restoreOrientation
 * refresh the cache from the current configuration, loadSavedOrientation reloads it from
 * preferences, saveOrientation writes it back, and resetOrientation clears it. applyOrientation
 * and restoreOrientation lock the activity to portrait or landscape, while resetOrientation
 * removes the lock. The auto-rotate methods read and write the system accelerometer rotation
 * setting.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.provider.Settings;
import jp.co.a.bookformat.Logger;

public final class OrientationHelper {

    private static Logger log = new Logger("Orientation");
    /**
     * Holds Configuration orientation values; being static, it is shared by every caller in the
     * process and stays undefined until detected, loaded or restored.
     */
    private static int savedOrientation = Configuration.ORIENTATION_UNDEFINED;

    /** 表示の向きを保存する
     *  -1 が指定された場合は現在保持している向きを保存する
     *  @param activity Activity
     *  @param orientation 向き
     */
    public static void saveOrientation(final Activity activity, int orientation) {
        final SharedPreferences.Editor pref =
            PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // -1 means persist the cached value: e.g. after detectOrientation cached landscape,
        // saveOrientation(activity, -1) stores landscape.
        if (orientation == -1) {
            orientation = savedOrientation;
        }
        pref.putInt("vj_ORIENTATION", orientation);
        // commit() writes before returning; the cache then takes the stored value.
        pref.commit();
        savedOrientation = orientation;
    }

    /** 現在の向きを取得する
     *  @param activity Activity
     *  @return 向き
     */
    public static int detectOrientation(final Activity activity) {
        // Landscape and portrait are cached. Any other value leaves the cache unchanged and
        // returns the previous value.
        switch (activity.getResources().getConfiguration().orientation) {

            case Configuration.ORIENTATION_LANDSCAPE:
                savedOrientation = Configuration.ORIENTATION_LANDSCAPE;
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                savedOrientation = Configuration.ORIENTATION_PORTRAIT;
                break;

            default:
                break;
        }
        return savedOrientation;
    }

    /** 表示する向きを設定する
     *  @param activity Activity
     *  @param orientation 向き
     */
    public static void applyOrientation(final Activity activity, int orientation) {
        // 1 and 3 request portrait, 2 and 4 landscape; Configuration uses 1 for portrait and 2 for
        // landscape, so detectOrientation's result fits directly, and any other value leaves the
        // request as it was.
        switch (orientation) {
            case 1:
            case 3:
                activity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            case 2:
            case 4:
                activity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;

            default: break;
        }
    }

    /** 自動回転ONかどうかをチェックする
     *  @param activity Activity
     *  @return true: 自動回転ON false: 自動回転OFF
     */
    public static boolean isAutoRotateOn(final Activity activity) {
        int isRotate = 0;
        try {
            isRotate = Settings.System.getInt(
                activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            // A missing setting counts as auto-rotate off.
            return false;
        }
        // Only the value 1 means on; 0 or any other number is off.
        final boolean ret = isRotate == 1;
        log.verbose("ACCELEROMETER_ROTATION:" + String.valueOf(isRotate));
        return ret;
    }

    /** Settingsに自動回転ONを設定する
     *  @param activity Activity
     */
    public static void enableAutoRotate(final Activity activity) {
        Settings.System.putInt(activity.getContentResolver(),
            Settings.System.ACCELEROMETER_ROTATION, 1);
    }

    /** 保存されている表示の向きを取得する
     *  @param activity Activity
     *  @return 保存されている向き
     */
    public static int loadSavedOrientation(final Activity activity) {
        // With no stored value this yields ORIENTATION_UNDEFINED, and the cache is overwritten
        // either way.
        savedOrientation = PreferenceManager.getDefaultSharedPreferences(activity).getInt(
            "vj_ORIENTATION", Configuration.ORIENTATION_UNDEFINED);
        return savedOrientation;
    }

    /** 表示の向きを現在の向きに固定する
     *  @param activity Activity
     */
    public static void restoreOrientation(final Activity activity) {
        final Configuration config = activity.getResources().getConfiguration();
        // Orientations other than landscape and portrait leave both the requested orientation and
        // the cache untouched.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            savedOrientation = Configuration.ORIENTATION_LANDSCAPE;
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            savedOrientation = Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /** 表示の向きの固定を解除する
     *  @param activity Activity
     */
    public static void resetOrientation(final Activity activity) {
        activity.setRequestedOrientation(
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Clearing the cache means a later saveOrientation(activity, -1) stores undefined.
        savedOrientation = Configuration.ORIENTATION_UNDEFINED;
    }
}
