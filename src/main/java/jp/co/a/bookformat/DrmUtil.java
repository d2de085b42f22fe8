/*
 * Reports DRM library state with no library behind it: init and release do nothing; getStatus,
 * getVersion and getErrorCode each return -1; and disable clears the active flag and returns
 * false.
 */
package jp.co.a.bookformat;

/**
 * DRMに関するユーティリティ
 *
 */
public final class DrmUtil
{
    /**
     * ロガー
     */
    private static Logger logger = new Logger("DrmUt");

    /**
     * 使用するライブラリ有無フラグ
     */
    private static boolean active = false;

    /**
     * 準備済みかどうかのフラグ
     */
    private static boolean initialized = false;

    /**
     * エラーメッセージ
     */
    private static String dbgmsg = null;

    /**
     * 初期化する（処理なし）。
     */
    public static void init()
    {
    }

    /**
     * Statusを返却します。
     *
     * @return 常に-1を返します。
     */
    public static int getStatus()
    {
        return -1;
    }
    
    /**
     * Versionを返却します。
     *
     * @return 常に-1を返します。
     */
    public static int getVersion()
    {
        return -1;
    }
    
    /**
     * エラーコード番号を返却します。
     *
     * @return 常に-1を返します。
     */
    public static int getErrorCode()
    {
        return -1;
    }

    /**
     * 解放する（処理なし）。
     */
    public static void release()
    {
    }
    
    /**
     * ライブラリ有無フラグを無効にします。
     * @return false
     */
    static boolean disable()
    {
        DrmUtil.active = false;
        
        return false;
    }
}
