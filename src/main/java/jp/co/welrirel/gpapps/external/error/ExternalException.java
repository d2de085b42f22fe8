package jp.co.welrirel.gpapps.external.error;

public final class ExternalException extends Exception {
	
	private int errorCode=0;
	private String errorMessage=null;
	
	/**
	 * Constructor
	 * 
	 * @param title
	 * @param message
	 * @param code
	 */
	public ExternalException(String title, String message, int code) {
		super(message);
		this.errorCode = code;
		// The title is stored as errorMessage, while getMessage() returns the message text passed
		// to super.
		this.errorMessage = title;
	}
	
	/**
	 * ErrorCodeゲッター
	 * 
	 * @return エラーコード
	 */
	public int getErrorCode() {
		return this.errorCode;
	}
	
	/**
	 * ErrorMessageゲッター
	 * 
	 * @return エラーメッセージ
	 */
	public String getErrorMessage() {
		return this.errorMessage;
	}
}
