/*
 * Loads the gcmc native library when the class initializes and declares the native methods
 * GcmFileAccessor calls while starting a session.
 */
package jp.co.welrirel.gpapps.external.manager;

public class NativeCrypto {

	static {
		System.loadLibrary("gcmc");
	}
	public static native byte[] c(int reqId, byte[] sessionKey,byte[] data);
	public static native byte[] d(int reqId, byte[] sessionKey,byte[] data);
    public static native byte[] b();
	public static final String saveFailedMessage = "しおりの保存に失敗しました。";
}
