/*
 * Caches up to four Typeface objects in static fields, filled from app assets (loadAssetFonts),
 * from given file paths (loadFromFiles), or from a font file under external storage that
 * downloadFont fetches over HTTP and loadLocalFont reads. The lookup methods map an index, a type
 * code or a comma-separated font name list onto those fields. They fall back to platform SERIF or
 * SANS_SERIF when a font is missing, except getTypefaceByType, which can return null. All state is
 * static and unsynchronized; only cancelRequested is volatile, so cancelDownload can stop a
 * downloadFont loop running on another thread.
 */
package jp.co.a.bookformat;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class FontLoader {
	/**
	 * Directory shared by hasLocalFont, loadLocalFont and downloadFont, which all use the same
	 * file name inside it.
	 */
	private final static String fontDir = Environment
			.getExternalStorageDirectory() + "/T-Time_Touch/Fonts";

	/**
	 * A null field means that font is not loaded; every lookup method checks for null before using
	 * it.
	 */
	private static Typeface mainFont = null;
	private static Typeface kigoFont = null;
	private static Typeface gaijiFont = null;
	private static Typeface ipaFont = null;

	/**
	 * Set true at the start of each load and reset to false on failure, so it reports the last
	 * attempt only.
	 */
	private static boolean loaded = false;

	private static boolean cancelled = false;
	/**
	 * Volatile because cancelDownload writes it from another thread while the downloadFont read
	 * loop polls it.
	 */
	private static volatile boolean cancelRequested = false;
	/**
	 * cancelDownload only raises the cancel flag while this is true, and downloadFont clears the
	 * flag on entry, so a cancel sent before a download starts has no effect.
	 */
	private static boolean downloading = false;

	private static Logger logger = new Logger("UserFont");

	public static boolean isLoaded() {
		return loaded;
	}

	/******************************************************************************************
	 * 
	 * Asset/Bookshelfからfontを読み込む
	 * 読み込むもの: main-font, kigo-font, gaiji-font
	 * 
	 ******************************************************************************************/

	static public void loadAssetFonts(Activity activity, boolean isMainFont) {
		loaded = true;
		try {
			AssetManager assetManager = activity.getResources().getAssets();
			// load Kigo font
			InputStream is = assetManager.open("dnp2c.mp4");
			// Opening and closing the stream only checks that the asset exists: a missing asset
			// throws, and the catch clears all three fonts.
			is.close();
			kigoFont = Typeface
					.createFromAsset(activity.getAssets(), "dnp2c.mp4");

			// load Gaiji font
			is = assetManager.open("dnp2d.mp4");
			is.close();
			gaijiFont = Typeface
					.createFromAsset(activity.getAssets(), "dnp2d.mp4");

			// load main font
			if (isMainFont) {
				is = assetManager.open("shueim_u_m.mp4");
				is.close();
				mainFont = Typeface.createFromAsset(activity.getAssets(),
						"shueim_u_m.mp4");
			}
			// When isMainFont is false, mainFont keeps whatever value it already had.
			logger.verbose("Shuei fonts Load success.");
		} catch (Exception e) {
			logger.error("Shuei fonts Load failed. (" + e.getMessage() + ")");
			mainFont = null;
			gaijiFont = null;
			kigoFont = null;
			loaded = false;
		}
	}

	/**
	 * dirpath is passed straight to createFromFile, so it must be the main font file's own path,
	 * not a folder.
	 */
	static public void loadFromFiles(String dirpath, String kigoFile,
			String gaijiFile) {
		loaded = true;
		logger.verbose("Shuei fonts Load from BookShelf. : Path = " + dirpath);

		// Any null argument clears all three fonts and marks the load as failed.
		if (dirpath == null || kigoFile == null || gaijiFile == null) {
			mainFont = null;
			gaijiFont = null;
			kigoFont = null;
			loaded = false;
			return;
		}
			
		try {
			File file;
			// load kigo font
			file = new File(kigoFile);
			// A missing symbol or gaiji file only nulls that font and leaves loaded true; only a
			// missing main file sets loaded to false.
			if(file.exists()){
				kigoFont = Typeface.createFromFile(kigoFile);
				logger.info("Shuei fonts Load success, KIGO.");
			}else
				kigoFont = null;

			// load gaiji font
			file = new File(gaijiFile);
			if(file.exists()){
				gaijiFont = Typeface.createFromFile(gaijiFile);
				logger.info("Shuei fonts Load success, GAIJI.");
			}else
				gaijiFont = null;

			// load font
			file = new File(dirpath);
			if(file.exists()){
				mainFont = Typeface.createFromFile(dirpath);
				logger.info("Shuei fonts Load success, Main.");
			}else{
				mainFont = null;	
				loaded = false;				
			}

			logger.info("Shuei fonts Load success, from BookShelf.");
		} catch (Exception e) {
			logger.error("Syuei fonts Load failed from /data/data. ("
					+ e.getMessage() + ") : Path = " + dirpath);
			mainFont = null;
			gaijiFont = null;
			kigoFont = null;
			loaded = false;
		}
	}

	// **********************************************************************
	// 機 能 : フォント種別インデックスからタイプフェースを取得します。
	// **********************************************************************
	// 引 数 :
	// index - 0,1=本文明朝; 2=記号; 3=外字; 4=IPA明朝; 5=Serif; 6=Sans Serif
	// **********************************************************************
	static public Typeface getTypefaceByIndex(int index) {
		// Never returns null: indexes 0 and 1 try the main font, then the IPA font, then SERIF; 2
		// to 4 fall back to SERIF; unknown indexes get SERIF.
		Typeface ret = null;
		switch (index) {
		case 0:
		case 1:
			if (mainFont != null)
				ret = mainFont;
			else if (ipaFont != null)
				ret = ipaFont;
			else
				ret = Typeface.SERIF;
			break;
		case 2:
			if (kigoFont != null)
				ret = kigoFont;
			else
				ret = Typeface.SERIF;
			break;
		case 3:
			if (gaijiFont != null)
				ret = gaijiFont;
			else
				ret = Typeface.SERIF;
			break;
		case 4:
			if (ipaFont != null)
				ret = ipaFont;
			else
				ret = Typeface.SERIF;
			break;
		case 5:
			ret = Typeface.SERIF;
			break;
		case 6:
			ret = Typeface.SANS_SERIF;
			break;
		default:
			ret = Typeface.SERIF; // とりあえず
			break;
		}

		return ret;
	}

	// **********************************************************************
	// 機 能 : カンマ区切りのフォント指定文字列から適切なTypefaceを取得します。
	// **********************************************************************
	// 引 数 : cstr - フォント指定文字列
	// start - 開始位置
	// end - 終了位置（この位置を含む）
	// **********************************************************************
	static public Typeface getTypefaceByName(char[] cstr, int start, int end) {

		// Scans cstr from start to end inclusive: quotes are skipped, ';' stops the scan, and a
		// comma closes a name, which is then mapped. The first name that maps to a non-zero index
		// wins. For example, with "Foo",Times; the name Foo maps to 0 and is cleared. Times is
		// then cut off by ';' and mapped after the loop to 5, which gives SERIF.
		int ret = 0;
		int length = end - start;

		// One slot per scanned character is enough, because each step stores at most one
		// character.
		char[] buffer = new char[length + 1];

		int index = 0;
		while (start <= end) {
			switch (cstr[start]) {
			case '"':
				start++;
				break;
			case ';':
				start = end + 1; // ;が来たらループ終了
				break;
			case ',':
				if (index > 0) {
					ret = mapFontName(new String(buffer, 0, index)); // 0-indexから index 個文字 copyする
					if (ret > 0) {
						start = end + 1; // for exit
					} else {
						index = 0; // clear
						start++;
					}
					break;
				}
				// 名前の先頭にあるカンマは文字として扱う
			default:
				buffer[index] = cstr[start];
				index++;
				start++;
			}
		}

		// Maps the last name, which has no trailing comma or was ended by ';'.
		if (ret == 0 && index > 0) {
			ret = mapFontName(new String(buffer, 0, index)); // 0-indexから index 個文字 copyする
		}

		// If nothing matched, ret stays 0 and the main-font fallback chain of index 0 is used.
		return getTypefaceByIndex(ret);
	}

	static public Typeface getDefaultTypeface() {
		if (mainFont != null) {
			return mainFont;
		} else if (ipaFont != null) {
			return ipaFont;
		} else
			return Typeface.SERIF;
	}

	static public Typeface getTypefaceByType(int type) {
		// Unlike getTypefaceByIndex, this returns null for type 0, for an unloaded font and for
		// unknown types, so callers must handle null.
		Typeface ret = null;
		switch (type) {
		case 0:
			ret = null;
			break;
		case 1: // FONT_MAIN
			if (mainFont != null)
				ret = mainFont;
			break;
		case 2: // FONT_KIGO_WIDE
			if (kigoFont != null)
				ret = kigoFont;
			break;
		case 3: // FONT_GAIJI_WIDE
			if (gaijiFont != null)
				ret = gaijiFont;
			break;
		case 4: // FONT_IPA_MINCHO
			if (ipaFont != null)
				ret = ipaFont;
			break;
		case 5: // FONT_TIME_NEWROMAN
			ret = Typeface.SERIF;
			break;
		case 6: // FONT_SANS_SERIF
			ret = Typeface.SANS_SERIF; // osaka
			break;
		default:
			// ERROR
			break;
		}
		return ret;
	}

	private static int mapFontName(String fontname) {
		// Exact names are checked first (some ignore case), then substrings in this order, so the
		// first matching branch decides. For example, "times new roman" gives 5, and a name
		// matching no branch gives 0.
		int ret = 0;
		if ("秀英太明朝0208".equals(fontname))
			ret = 1;
		else if ("秀英太明朝0212".equals(fontname))
			ret = 1;
		else if ("秀英太明朝KIGO".equalsIgnoreCase(fontname))
			ret = 2;
		else if ("秀英太明朝GAIJI".equalsIgnoreCase(fontname))
			ret = 3;
		else if ("IPA明朝".equals(fontname))
			ret = 4;
		else if ("Times".equalsIgnoreCase(fontname))
			ret = 5; // times
		else if ("Times New Roman".equalsIgnoreCase(fontname))
			ret = 5; // times
		else if ("Serif".equalsIgnoreCase(fontname)) // for serif (cssname)
			ret = 5;
		else if ("Osaka".equalsIgnoreCase(fontname))
			ret = 6;
		else if ("Sans Serif".equalsIgnoreCase(fontname))
			ret = 6;
		else if (-1 != fontname.indexOf("パブリ")) {
			ret = 1;
		} else if (-1 != fontname.indexOf("明朝")) {
			ret = 1;
		} else if (-1 != fontname.indexOf("ゴシ")) {
			ret = 6;
		} else if (-1 != fontname.indexOf("角ゴ")) {
			ret = 6;
		} else {
			ret = 0;
		}
		return ret;
	}

	public static boolean hasLocalFont() {
		// True only when the path is a regular file; any exception, such as a security error, is
		// reported as false.
		boolean ret = false;
		try {
			String filename = fontDir + "/shueim_u_m.ttf";
			File fl = new File(filename);
			if (fl.isFile()) {
				ret = true;
			}
		} catch (Exception ex) {
			ret = false;
		}
		return ret;
	}

	public static boolean loadLocalFont() {
		boolean bRet = false;
		// Cleared first so that a failed load leaves mainFont null, not the font loaded before.
		mainFont = null;
		try {
			String filename = fontDir + "/shueim_u_m.ttf";
			File fl = new File(filename);
			if (fl.isFile()) {
				mainFont = Typeface.createFromFile(fl);
				if (mainFont != null) {
					logger.verbose("Shuei fonts Load success.");
					bRet = true;
				}
			}
		} catch (Exception ex) {
			logger.error("Shuei fonts Load failed. (" + ex.getMessage() + ")");
			mainFont = null;
		}
		return bRet;
	}

	public static int downloadFont(String url) {
		// Returns -1 when a folder cannot be made, the file cannot be opened or the transfer
		// fails; 101 when cancelled; 0 on success. err values 1 and 2 stay internal.
		int err = 0;
		final int LEN = 1024;
		int len = 0;
		FontLoader.cancelRequested = false;
		downloading = true;
		String filename = fontDir + "/shueim_u_m.ttf";
		File outputFile = new File(filename);
		byte[] buffer = new byte[LEN];
		File dir = new File(Environment.getExternalStorageDirectory()
				+ "/T-Time_Touch");
		// This local File shadows the static fontDir string but names the same path.
		File fontDir = new File(Environment.getExternalStorageDirectory()
				+ "/T-Time_Touch/Fonts");
		// ディレクトリチェック
		if (dir.exists()) {
			if (!fontDir.exists()) { // なければディレクトリ作る
				if (!fontDir.mkdir()) { // ディレクトリ作成に失敗したら
					err = 2;
				}
			}
		} else {
			if (!dir.mkdir()) {
				err = 1;
			} else {
				if (!fontDir.mkdir()) { // ディレクトリ作成に失敗したら
					err = 2;
				}
			}

		}
		if (err != 0) {
			downloading = false;
			return -1;
		}

		FileOutputStream output;
		InputStream input = null;
		HttpURLConnection connection = null;
		try {
			// Opening the stream creates the file, or truncates an existing one, before any
			// network access.
			output = new FileOutputStream(outputFile);
		} catch (Exception e) {
			logger.error(e.getMessage());
			downloading = false;
			return -1;
		}
		try {
			URL urlgo = new URL(url);
			connection = (HttpURLConnection) urlgo.openConnection();
			connection.setRequestMethod("GET");
			connection.setReadTimeout(10000);
			connection.connect();
			input = connection.getInputStream();
            // The cancel flag is checked before each read; a read result of 0 or -1 ends the loop.
            while (FontLoader.cancelRequested==false && (len = input.read(buffer)) > 0) {
                output.write(buffer, 0, len);
            }
            output.close();
            // A cancelled transfer leaves a partial file, so it is removed.
            if (FontLoader.cancelRequested) {
            	outputFile.delete();
            }
			input.close();
			connection.disconnect();
		} catch (Exception e) {
			logger.error(e.getMessage());
			// Cleanup is best effort; any error raised during it is swallowed.
			try {
				if (outputFile.exists()) {
					outputFile.delete();
				}
				output.close();
				if (input != null) {
					input.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
				outputFile.delete();
			} catch (Exception e2) {
			}
			downloading = false;
			return -1;
		}
		downloading = false;
		
		// The cancel flag is read again here, so a cancel raised during the transfer yields 101.
		return FontLoader.cancelRequested ? 101 : 0;
	}

	public static void cancelDownload() {
		// Ignored when no download is running.
		if(downloading)
			FontLoader.cancelRequested = true;
	}

}
