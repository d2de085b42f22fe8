package jp.co.welrirel.gpapps.external.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import jp.co.welrirel.gpapps.external.error.ErrorMessages;
import jp.co.welrirel.gpapps.external.error.ExternalException;

/**
 * コンテントプロバイダ経由でコンテンツへアクセスする。
 */
public final class GcmFileAccessor {

	/**
	 * Returned by NativeCrypto.d from the SESSION_START reply. Its lowercase hex form in
	 * sessionKeyHex is the third path segment of each later request URI.
	 */
	private byte[] sessionKey;
	private String sessionKeyHex;

	/**
	 * Set only by startSession and appended to every request URI.
	 */
	private String authority = null;						
	private String clientId = null;								
	/**
	 * Full mode value as given to startSession, written in signed decimal into URIs. Bit 31
	 * selects rawMode, and the lower 31 bits go to the native calls.
	 */
	private int mode = 0;
	private boolean rawMode = false;


	/**
	 * Parallel arrays read together: entry i of each supplies the key, title and text that
	 * getDefaultError loads into errorTable.
	 */
	private static final String[] errorCodes={"ERR71108"};
	private static final String[] errorTitles={"エラー"};
	private static final String[] errorTexts={"指定コンテンツの情報を取得できませんでした。"}; 
	/**
	 * Built lazily on the first getDefaultError call, mapping a code string to a {title, text}
	 * pair.
	 */
	private static HashMap errorTable = null;



	
	/**
	 * Wraps any exception with the default title. The exception's message replaces the default
	 * text when it is non-null and non-empty, and the code is 92012. getFileParts uses this for
	 * raw-mode I/O failures.
	 */
	public static ExternalException fromException (Exception e) {
		String[] errorStrings=getDefaultError();
		String msg=e.getMessage();
		if (msg!=null && !msg.equals("")) {
			errorStrings[1]=msg;
		}
		
		return new ExternalException(errorStrings[0], errorStrings[1], 92012);
	}
	
	
	/**
	 * 例外を発生させる。
	 * 
	 * @param errorCode エラーコード
	 * @throws ExternalException
	 */
	private static void throwError(int errorCode) throws ExternalException {
		// Always throws, so code after a call never runs. Each caller closes any cursor it holds
		// before calling this.
		String[] errorStrings=getDefaultError();
		throw new ExternalException(errorStrings[0], errorStrings[1], errorCode);
	}
	
	
	/**
	 * カーソルのチェック
	 * 
	 * @param cursor 取り出したカーソル
	 * @throws ExternalException
	 */
	private static void checkCursor(Cursor cursor) throws ExternalException {
		// Reads only the first row. Column 0 is the code, with 0 meaning success, and column 1 is
		// text of the form title:::message. On success the cursor stays open on that row, so the
		// caller's next moveToNext reaches the first data row.
		int errorCode=0;
		String errorTitle="";
		String errorString="";
		// A null cursor and a cursor with no rows both become code 92009 with the default title
		// and text.
		if (cursor==null) {
			errorCode=92009;
			String[] errorStrings=getDefaultError();
			errorTitle=errorStrings[0];
			errorString=errorStrings[1];
		}
		else {
			if (cursor.moveToNext()) {
				errorCode=(int)cursor.getLong(0);
				// "Error:::Disk full" splits into a title and a text. Text with no separator, or
				// with two, gives a length other than 2 and falls back to the default pair.
				String[] errorStrings=cursor.getString(1).split(":::");
				if (errorStrings.length != 2) {
					String[] errorValues=getDefaultError();
					errorTitle=errorValues[0];
					errorString=errorValues[1];
				}
				else {
					errorTitle=errorStrings[0];
					errorString=errorStrings[1];
				}
			}
			else {
				errorCode=92009;
				String[] errorValues=getDefaultError();
				errorTitle=errorValues[0];
				errorString=errorValues[1];
			}
		}
		// The cursor is closed here only on failure. On success the caller owns it and must close
		// it.
		if (errorCode!=0) {
			if (cursor!=null) {
				cursor.close();
			}
			throw new ExternalException(errorTitle, errorString, errorCode);
		}
	}
	
	
	/**
	 * デフォルトのエラーの取得
	 * 
	 * @return エラー情報
	 */
	private static String[] getDefaultError() {
		// Returns a new two-element array on each call, so callers may overwrite entries, as
		// fromException does.
		String[] errstrs=new String[2];
		String key="";
		if (errorTable==null) {
			errorTable = new HashMap();
			String[] trans=new String[2];
			for (int i=0;i<errorCodes.length;i++) {
				trans[0]=errorTitles[i];
				trans[1]=errorTexts[i];
				errorTable.put(errorCodes[i], trans);
			}
		}
		// The key is always "ERR71108". It matches errorCodes[0], so the result is errorTitles[0]
		// and errorTexts[0].
		key="ERR"+Integer.toString(0 | 71108);
		errstrs[0] = key;
		errstrs[1] = key;
		if (errorTable.containsKey(key)==true) {
			errstrs[0]=((String[])(errorTable.get(key)))[0];
			errstrs[1]=((String[])(errorTable.get(key)))[1];

		}
		return errstrs;
	}


	/**
	 * コンストラクタ
	 * 
	 */
	public GcmFileAccessor() {
	}

	/**
	 * One cached provider block. Its size equals the largest allowed request size and the block
	 * length each GET_FILE_PARTS query asks for.
	 */
	private byte[] blockBuffer = new byte[524288];
	/**
	 * These three fields describe which path and byte range blockBuffer holds. startSession resets
	 * them.
	 */
	private String bufferedPath = "";
	private long bufferOffset = 0;
	private long bufferLength = 0;

	/**
	 * Raw-mode handle kept open between reads of the same path, with openFilePath recording which
	 * path it belongs to.
	 */
	private RandomAccessFile openFile;
	private String openFilePath;

	/**
	 * コンテンツを取得する。
	 * 
	 * @param context アプリケーションコンテキスト
	 * @param offset 取得開始点
	 * @param size 取得サイズ
	 * @param path コンテンツ.mdファイル名
	 * @param buffer 取得データ格納バッファ
	 * @param bufferPos バッファオフセット
	 * @return 取得サイズ
	 * @throws ExternalException
	 */
	public long getFileParts(Context context, long offset, long size,
			String path, byte[] buffer, long bufferPos)
			throws ExternalException {
		// Null context, path or buffer throws NullPointerException rather than ExternalException,
		// whichever mode is active.
		if (context == null || path == null || buffer == null) {
			throw new NullPointerException();
		}

		// Rejects a negative offset, size or bufferPos, sizes over one block, and sizes that don't
		// fit in buffer from bufferPos. For example, buffer length 1000, bufferPos 900 and size
		// 200 gives 200 > 100 and code 92011.
		if (offset < 0 || size < 0 || size > 524288
				|| bufferPos < 0 || size > buffer.length - bufferPos) {
			throwError(92011); // invalid length
		}
        
		if (rawMode) {
			Log.d("GCM","GetFileParts: Raw Mode");
			try {
				// The handle is reopened only when the path changes, closing the old one first, so
				// repeated reads of one file reuse a single RandomAccessFile.
				if (openFile == null || (openFilePath == null) || (!openFilePath.equals(path))) {
					if (openFile != null) {
						openFile.close();
						openFile = null;
					}
					openFile = new RandomAccessFile(path, "r");//$NON-NLS-1$
					openFilePath = path;
				}
				openFile.seek(offset);
				// The returned count can be less than size, and RandomAccessFile.read gives -1 at
				// end of file; that value is returned as is. Any I/O error becomes code 92012
				// through fromException.
				size = openFile.read(buffer, (int) bufferPos, (int) size);
			} catch (Exception e) {
				throw fromException(e);
			}

		} else {
			// The requested range [offset, offset+size) must lie inside the cached range. With a
			// block cached at offset 0 and length 524288, offset 1000 and size 4096 copy from
			// blockBuffer[1000]. Offset 524000 and size 1000 end at 525000, so that request
			// misses.
			if (bufferedPath.equals(path) && bufferOffset <= offset && offset+size <= bufferOffset+bufferLength) {
				// from buffer
				System.arraycopy(blockBuffer, (int)(offset-bufferOffset), buffer, (int) bufferPos, (int) size);
			} else {
	
				// On a miss the request always asks for a full 524288-byte block starting at
				// offset, not just size bytes, so nearby later reads can hit the cache.
				Uri uri = Uri
							.parse(new StringBuffer()
									.append("content://").append(this.authority).append("/")//$NON-NLS-1$
									.append(this.mode).append("/")//$NON-NLS-1$
									.append(this.sessionKeyHex)
									.append("/")//$NON-NLS-1$
									.append("GET_FILE_PARTS")//$NON-NLS-1$
									.append("/")//$NON-NLS-1$
									.append(this.clientId).append("/")//$NON-NLS-1$
									.append(offset).append("/")//$NON-NLS-1$
									.append(524288).append("/")//$NON-NLS-1$
									.append(path)
									.toString());
	
				// コンテントプロバイダからカーソルを取り出す
				Cursor cursor = context.getContentResolver().query(uri,ErrorMessages.dataSizeLabels, null, null, null);
				// Once checkCursor has consumed the status row, the next row holds the block's
				// valid length in column 0 and its bytes in column 1.
				checkCursor(cursor);
	
				// カーソルから値を取り出す
				if (cursor.moveToNext()) {
					long blockSize = cursor.getLong(0);
					byte[] blockData = cursor.getBlob(1);
					// The reported length must fit both the returned blob and blockBuffer. The
					// cursor is closed first because throwError never returns.
					if (blockData == null || blockSize < 0
							|| blockSize > blockData.length || blockSize > blockBuffer.length) {
						cursor.close();
						throwError(92010); // invalid response data
					}
					// The caller gets at most size bytes, and a shorter block shrinks the result:
					// size 4096 with blockSize 100 returns 100.
					if (blockSize <= size) {
						size = blockSize;
					}
	
					// The whole block is cached even when the caller takes less, and the cache now
					// starts at this request's offset, replacing the earlier block.
					System.arraycopy(blockData, 0, blockBuffer, 0, (int)blockSize);
					bufferedPath = path;
					bufferOffset = offset;
					bufferLength = blockSize;
	
					System.arraycopy(blockBuffer, 0, buffer, (int) bufferPos, (int) size);
				} else {
					// A reply with no data row returns 0 and leaves the earlier cache in place.
					size = 0;
				}
				cursor.close();
			}
		}
		return size;
	}

	/**
	 * コンテンツサイズを取得する。
	 * 
	 * @param context アプリケーションコンテキスト
	 * @param path コンテンツパス
	 * @return コンテンツサイズ
	 * @throws ExternalException
	 */
	public long getFileSize(Context context, String path)
			throws ExternalException {
		if (context == null || path == null) {
			throw new NullPointerException();
		}
		long retVal = 0;
        
		if (rawMode) {
			Log.d("GCM","GetFileSize: Raw Mode");
	    	// File.length gives 0, with no error, for a path that does not exist.
	    	File file = new File(path);
	    	retVal = file.length();
	    	file = null;

		} else {
			Uri uri = Uri
							.parse(new StringBuffer()
									.append("content://").append(this.authority).append("/")//$NON-NLS-1$
									.append(this.mode).append("/")//$NON-NLS-1$
									.append(this.sessionKeyHex).append("/")//$NON-NLS-1$
									.append("GET_FILE_SIZE")//$NON-NLS-1$
									.append("/")//$NON-NLS-1$
														.append(this.clientId).append("/")//$NON-NLS-1$
														.append(path)
														.toString());
	
				// コンテントプロバイダからカーソルを取り出す
				Cursor cursor = context.getContentResolver().query(uri,ErrorMessages.fileSizeLabels, null, null, null);
				// With the status row consumed, the size is column 0 of the next row. It stays 0
				// when no data row follows.
				checkCursor(cursor);
				
				// カーソルから値を取り出す
				if (cursor.moveToNext()) {
					retVal = cursor.getLong(0);
				}
				cursor.close();
			}
        
			return retVal;
	}

	/**
	 * ここでビューアが現在開いているファイルパスを閉じるようにメッセージを飛ばす。
	 * @param context
	 */
	public void closeFile(Context context) {

		// With no context this returns silently, where the other methods throw.
		if (context == null) return;
        
		// Raw mode with an open handle just closes it locally. Otherwise, including raw mode with
		// no open file, a CLOSE_FILE request goes to the provider.
		if (rawMode && (openFile != null)) {
			try {
				openFile.close();
			} catch (IOException e) {
				// ignore
			}
			openFile = null;
			openFilePath = null;
		} else {
			Uri uri = Uri
							.parse(new StringBuffer()
									.append("content://").append(this.authority).append("/")//$NON-NLS-1$
									.append(this.mode).append("/")//$NON-NLS-1$
									.append(this.sessionKeyHex).append("/")//$NON-NLS-1$
									.append("CLOSE_FILE")//$NON-NLS-1$
									.append("/")//$NON-NLS-1$
														.append(this.clientId).append("/")//$NON-NLS-1$
														.toString());
	
				// コンテントプロバイダからカーソルを取り出す
				Cursor cursor = context.getContentResolver().query(uri,
						ErrorMessages.closeFileLabels, null, null, null);
				// The reply never goes through checkCursor, so any provider error code here is
				// ignored and only the cursor is released.
				if (cursor != null) cursor.close();
			}
	}

	/**
	 * コンテンツごとのラップアプリで、しおりを追加する
	 * @param context	アプリケーションコンテキスト
	 * @param lbl		ラベルのデータ
	 * @param Position	しおり位置	
	 */
	public void addBookmark(Context context, String lbl, String Position)
			throws UnsupportedEncodingException, ExternalException {
		if (context == null || lbl == null) {
			throw new NullPointerException();
		}
		// Position and lbl are URL-encoded as UTF-8 so that slashes and other reserved characters
		// stay inside their own path segments.
		Uri uri = Uri
				.parse(new StringBuffer()
						.append("content://").append(this.authority).append("/")//$NON-NLS-1$
						.append(this.mode).append("/")//$NON-NLS-1$
						.append(this.sessionKeyHex).append("/")//$NON-NLS-1$
						.append("ADD_BOOKMARK").append("/")//$NON-NLS-1$
						.append(this.clientId) //$NON-NLS-1$
						.append("/")//$NON-NLS-1$
						.append(0) //ダミーの０を入れておく
						.append("/")//$NON-NLS-1$
						.append(URLEncoder.encode(Position, "UTF-8"))
						.append("/")//$NON-NLS-1$
						.append(URLEncoder.encode(lbl, "UTF-8"))
						.toString());
		// コンテントプロバイダからカーソルを取り出す
		Cursor cursor = context.getContentResolver().query(uri,ErrorMessages.addBookmarkLabels, null, null, null);
		// Only the status row matters here. A failure code becomes an ExternalException, and
		// checkCursor has already closed the cursor.
		checkCursor(cursor);
		cursor.close();
	}
	
	/**
	 * Initialization of session
	 * 
	 * @param context
	 * @param authority
	 * @param clientId
	 * @param data
	 * @param mode_param
	 * @throws ExternalException
	 */
	public void startSession(Context context, String authority, String clientId, byte[] data, int mode_param)
			throws ExternalException {
		// authority, clientId and mode are saved before the provider replies, so a session start
		// that fails still changes them.
		if (context == null || authority == null || clientId == null || data == null) {
			throw new NullPointerException();
		}

		this.authority = authority;
		this.clientId = clientId;
		this.mode =  mode_param;
        
		// Bit 31 selects raw mode, and the native calls receive mode & 0x7fffffff with that bit
		// cleared. For example, 0x80000003 sets rawMode and passes 3, while URIs carry the signed
		// decimal -2147483645.
		rawMode = (this.mode & 0x80000000) == 0x80000000;
		String encryptedHex = "";//$NON-NLS-1$

		// Both message byte arrays come from String.getBytes with the platform default charset and
		// feed the key mixing below, so changing either text changes the key bytes.
		byte[] array_message =  "コンテンツ読み込み中にエラーが発生しました。".getBytes();

		// Clears the block cache and forgets the raw file path. openFile is closed but not nulled,
		// and the next raw read reopens it because openFilePath is null.
		bufferedPath = "";
		bufferOffset = 0;
		bufferLength = 0;
		if (openFile != null) {
			try {
				openFile.close();
			} catch (IOException e) {
				// ignore exception
			}
		}
		openFilePath = null;

		byte[] keyBadData = NativeCrypto.b();
		
		byte tempData = 0;
		String tempMosaicMessage[] = { "しおりの保存に失敗しました。" };
		byte[] temp_array_message = tempMosaicMessage[0].getBytes();

		// ネイティブから取得した鍵データを2つの文字列のバイト列でXORする
		for (int x = 0; x < keyBadData.length; x++) {
			// Byte x of the native key data is XORed with byte x counted from the end of
			// array_message and with byte x of temp_array_message. Both arrays need at least
			// keyBadData.length bytes.
			tempData = keyBadData[x];
			tempData ^= array_message[array_message.length - 1 - x];
			tempData ^= temp_array_message[x];
			keyBadData[x] = tempData;
		}
		// toHexString yields "" for a null or empty native result, and the check below turns that
		// into code 92010.
		encryptedHex = ErrorMessages.toHexString(NativeCrypto.c(this.mode & 0x7fffffff, keyBadData, data));

		if (encryptedHex.equals("")) {//$NON-NLS-1$
			throwError(92010); // invalid response data
		}

		// SESSION_START carries this hex value in the segment where later requests carry
		// sessionKeyHex.
		Uri uri = Uri
					.parse(new StringBuffer()
							.append("content://").append(authority).append("/")//$NON-NLS-1$
							.append(mode).append("/")//$NON-NLS-1$
							.append(encryptedHex).append("/")//$NON-NLS-1$
							.append("SESSION_START")//$NON-NLS-1$
							.append("/")//$NON-NLS-1$
							.append(clientId).append("/")//$NON-NLS-1$
							.toString());

		// コンテントプロバイダからカーソルを取り出す
		Cursor cursor = context.getContentResolver().query(uri,ErrorMessages.responseDataLabels, null, null, null);
		checkCursor(cursor);

		// カーソルから値を取り出す
		if (cursor.moveToNext()) {
			// stock the sessionKey and its Hex format
			sessionKey = NativeCrypto.d(mode & 0x7fffffff, keyBadData,cursor.getBlob(0));
			// The first data row's column 0 blob goes to NativeCrypto.d with the same mixed key
			// data. A null result closes the cursor and fails with 92010; otherwise both forms of
			// the key are kept for later requests.
			if (sessionKey == null) {
				cursor.close();
				throwError(92010); // invalid response data
			} else {
				sessionKeyHex = ErrorMessages.toHexString(sessionKey);
			}
		}
		// When no data row follows the status row, the previous sessionKey and sessionKeyHex stay
		// in place.
		cursor.close();
		
	}

	/**
	 * ファイルリストを取得する。
	 * 
	 * @param context アプリケーションコンテキスト
	 * @param types 取得するファイルの拡張子の配列
	 * @return FileEntryの配列
	 * @throws ExternalException
	 */
	public FileEntry[] getFileList(Context context, String[] types) throws ExternalException {
		if (context == null) {
			throw new NullPointerException();
		}
        
		StringBuffer buf = new StringBuffer();
		buf.append("content://");//$NON-NLS-1$
		buf.append(authority).append("/");//$NON-NLS-1$
		buf.append(this.mode).append("/");//$NON-NLS-1$
		buf.append(this.sessionKeyHex).append("/");//$NON-NLS-1$
		buf.append("GET_FILE_LIST").append("/");//$NON-NLS-1$
		buf.append(this.clientId).append("/");//$NON-NLS-1$
		// Each extension loses one leading dot and gets a trailing colon, so {".md", "txt"} gives
		// "md:txt:". A null array sends just ":".
		if (null != types) {
			for (int ix = 0; ix < types.length; ix++) {
				String extension=types[ix];
				if (extension.startsWith(".")==true) {
					extension=extension.substring(1);
				}
				buf.append(extension).append(":");//$NON-NLS-1$
			}
		}else{
			buf.append(":");//$NON-NLS-1$
		}
		buf.append("/");//$NON-NLS-1$
		Uri uri = Uri.parse(buf.toString());
		// コンテントプロバイダからカーソルを取り出す
		Cursor cursor = context.getContentResolver().query(uri, ErrorMessages.fileNameLabels, null, null, null);
		checkCursor(cursor);

		// getCount includes the status row that checkCursor consumed, so files has count-1 slots,
		// filled from the remaining rows.
		int count = cursor.getCount();
		FileEntry[] files = null;
		// With no data rows the method returns null, not an empty array.
		if( count > 1){
			files = new FileEntry[count-1];
			int ix=0;
			while (cursor.moveToNext()) {
	        	files[ix]=new FileEntry(this);
				files[ix].name = cursor.getString(0);
				files[ix].size = cursor.getLong(1);
				ix++;
			}
		}
		cursor.close();
		return files;

	}

    
    /**
     * コンテントからしおり情報を取得
     * 
     * @param context アプリケーションコンテキスト
     * @return しおり情報
     * @throws ExternalException
     */
    public String getBookmark(Context context)
                   throws ExternalException {
        if (context == null) {
            throw new NullPointerException();
        }

        // Stays null when the reply has no data row. With several rows, the last row's column 0 is
        // returned.
        String position = null;
        Uri uri =Uri
                    .parse(new StringBuffer()
                            .append("content://").append(this.authority).append("/")//$NON-NLS-1$
                            .append(this.mode).append("/")//$NON-NLS-1$
                            .append(this.sessionKeyHex).append("/")//$NON-NLS-1$
                            .append("GET_BOOKMARK")//$NON-NLS-1$
                            .append("/")//$NON-NLS-1$
                            .append(this.clientId) //$NON-NLS-1$
                            .append("/")//$NON-NLS-1$
                            .append(0) //ダミーの０を入れておく
                            .append("/")//$NON-NLS-1$
                            .toString());
        // コンテントプロバイダからカーソルを取り出す
        Cursor cursor = context.getContentResolver().query(uri, ErrorMessages.getBookmarkLabels, null, null,
                        null);
        checkCursor(cursor);

        //カーソルから値を取り出す
        while (cursor.moveToNext()) {
    		position = cursor.getString(0);
    	}
        cursor.close();

        return position;
    }
    

    /**
     * 自動しおり処理
     * @param context アプリケーションコンテキスト
     * @param position しおり情報
     * @throws ExternalException
     */
    public void addAutoBookmark(Context context, String position)
        throws UnsupportedEncodingException, ExternalException {
    	
        // position is URL-encoded as UTF-8 so it stays one path segment, and only the reply's
        // status row is checked.
        if (context == null || position == null) {
        	throw new NullPointerException();
        }
        Uri uri = Uri
                    .parse(new StringBuffer()
                            .append("content://").append(this.authority).append("/")//$NON-NLS-1$
                            .append(this.mode).append("/")//$NON-NLS-1$
                            .append(this.sessionKeyHex).append("/")//$NON-NLS-1$
                            .append("ADD_AUTO_BOOKMARK")//$NON-NLS-1$
                            .append("/")//$NON-NLS-1$
                            .append(this.clientId) //$NON-NLS-1$
                            .append("/")//$NON-NLS-1$
                            .append(URLEncoder.encode(position, "UTF-8"))
                            .toString());
        // コンテントプロバイダからカーソルを取り出す
        Cursor cursor = context.getContentResolver().query(uri, ErrorMessages.addAutoBookmarkLabels, null, null,
                        null);
        checkCursor(cursor);
        cursor.close();
    }

	/**
	 * デスク起動 
	 * 
	 * アプリ本体を起動 
	 * 
	 */
	public void launchDeskPackage(Context context)	throws ExternalException {
		
		 if (context == null) {
	            throw new NullPointerException();
	        } 
		 
	        Uri uri = Uri
	                .parse(new StringBuffer()
	                        .append("content://").append(this.authority).append("/")//$NON-NLS-1$
	                        .append(this.mode).append("/")//$NON-NLS-1$
	                        .append(this.sessionKeyHex).append("/")//$NON-NLS-1$
	                        .append("GET_DESK_PACKAGE")//$NON-NLS-1$
	                        .append("/")//$NON-NLS-1$
	                        .append(this.clientId) //$NON-NLS-1$
	                        .append("/")//$NON-NLS-1$
	                        .toString());
	        // コンテントプロバイダからカーソルを取り出す
	        Cursor cursor = context.getContentResolver().query(uri, ErrorMessages.deskPackageLabels, null, null,
	                        null);
	        checkCursor(cursor);
	        
	        String  packageName = null;
	        String  className = null;
	    	// The last data row supplies the package and class names. A reply without one leaves
	    	// them null and fails with 92009 after the cursor is closed.
	    	while (cursor.moveToNext()) {
	        	packageName = cursor.getString(0);
	        	className = cursor.getString(1);
	    	}
	        cursor.close();
     
	        if(packageName == null || className == null) {
	        	throwError(92009);
	        }

	        //パッケージ起動

	        Intent intent = new Intent(Intent.ACTION_MAIN);
	        // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity.
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.putExtra("Initial", "");
	        intent.putExtra("MarkerID", "");
	        intent.putExtra("CloseViewerFlag", true); // true ビューアを閉じる

	        intent.setClassName(packageName, className);

	        PackageManager pm = context.getPackageManager();

	        // Starts the activity only if the package manager resolves the explicit component.
	        // Otherwise it just logs the names, and no exception is raised.
	        if(pm.resolveActivity(intent, PackageManager.GET_ACTIVITIES) != null) {
	            context.startActivity(intent);
	        } else {
	        	Log.e("GCM","Package="+packageName+", class = "+className);
	        }
	}

	/**
	 * RESUME要求を送る
	 */
	public void resume(Context context) throws ExternalException {
      
		if (context == null ) {
          	throw new NullPointerException();
      	}
           
		Uri uri = Uri
                  .parse(new StringBuffer()
                          .append("content://").append(this.authority).append("/")		//$NON-NLS-1$
                          .append(this.mode).append("/")								//$NON-NLS-1$
                          .append(this.sessionKeyHex).append("/")						//$NON-NLS-1$
                          .append("RESUME")									//$NON-NLS-1$
                          .append("/")												//$NON-NLS-1$
                          .append(this.clientId).append("/")							//$NON-NLS-1$
                          .toString());
                          
		// コンテントプロバイダからカーソルを取り出す
		Cursor cursor = context.getContentResolver().query(uri,ErrorMessages.resumeLabels, null, null, null);
		// RESUME sends no arguments beyond clientId, and only the reply's status row is checked.
		checkCursor(cursor);
		cursor.close();
	}
	
}
