/*
 * Keeps all reader state in static fields: the open book in either new-format (BookReader2) or
 * legacy (LegacyDotBook) form, screen size and layout mode, scroll and zoom, three cached page
 * bitmaps and a ten-entry back history. loadBook tries the new format first and falls back to the
 * legacy one, and layoutBook then lays out the chosen book before pages are drawn through
 * getPageBitmap, drawPage or drawStock. Settings such as writing direction, font scale and last
 * page go through the activity's default SharedPreferences, so activity must be set first. Each
 * rendering method uses the legacy book whenever it is non-null and otherwise uses newBook.
 */
package jp.co.a.bookformat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.io.FileInputStream;
import java.nio.ByteBuffer;

/**
 * 書籍ストア。
 *
 * <p>書籍本体、表示側でのページ・座標・拡大縮小、ページのビットマップ、位置履歴を static に保持する。
 */
public final class DotBookStore {
  private static Logger logger = new Logger("DataStore");

  //dotBook
  public static final String fontDir =
      Environment.getExternalStorageDirectory() + "/T-Time_Touch/Fonts";
  public static final String copyFlagPath =
      Environment.getExternalStorageDirectory() + "/T-Time_Touch/Fonts";
  public static String bookPath = null;
  public static String lastBookPath = null;
  public static String prefsPrefix = null;
  /**
   * Non-null selects the legacy path in every draw and page-count method; newBook is used only
   * while this is null.
   */
  public static LegacyDotBook legacyBook = null;
  public static BookReader2 newBook = null;
  public static int screenWidth = 320;
  public static int screenHeight = 480;
  public static int defaultWidth = 320;
  public static int defaultHeight = 480;
  /**
   * Raw page index; in a comic landscape spread (layoutMode 2, comicMode, spread) it holds an odd
   * raw position, converted by setPagePosition and getPagePosition.
   */
  public static int currentPosition = 0;
  /**
   * 1 means vertical (see isVerticalMode), 0 the other stored setting, and -1 when the stored
   * setting matches neither value.
   */
  public static int writingMode = 1;
  /**
   * updateModeByScreen sets 2 for landscape and 0 otherwise; layout code may force 1, which makes
   * getRenderHeight use a derived height.
   */
  public static int layoutMode = 0;
  public static int unsetMarker = -1;
  public static float fontScale = 1.0f;
  public static float maxZoom = 5.0f;
  public static float baseZoom = 1.0f;
  public static boolean autoComicMode = true;
  public static boolean comicMode = false;
  public static boolean lockedLayout = false;
  public static int layoutVersion = 2;

  public static boolean comicDirty = false;

  // dotbookの表示座標保存用
  public static float scrollX = 0.0f;
  public static float scrollY = 0.0f;
  public static float zoomOffset = 0.0f;
  public static float drawScale = 1.0f;

  // アクティビティの参照保存用
  public static Activity activity = null;

  // オフスクリーンビットマップ扱い
  public static Bitmap[] pageBitmaps = new Bitmap[3];
  /**
   * Page last drawn into the bitmap at the same index; -1 marks an empty slot, so getPageBitmap
   * redraws it.
   */
  public static int[] pageBitmapPages = new int[] {-1, -1, -1};
  public static Bitmap stockBitmap = null;

  // ページ戻り用の位置履歴
  public static long[] accessHistory = new long[] {-1L, -1L, -1L,
      -1L, -1L, -1L, -1L, -1L, -1L, -1L};
  public static int historyCount = 0;

  public static boolean dotBookLoaded = false;
  public static boolean loadingFlag = false;
  public static boolean closingFlag = false;
  public static boolean newBookLoaded = false;
  /**
   * loadBook sets this for either format that loads, and isSpecialLayout reads it together with
   * newBookLoaded.
   */
  private static boolean legacyLoaded = false;

  public static boolean spread = false; // 見開き済みなら true

  private static long reflowCounter = 0;

  // ===============================================ロード系

  public static synchronized void resetFlags() {
    loadingFlag = false;
    dotBookLoaded = false;
    closingFlag = false;
  }

  public static synchronized boolean isDotBookLoaded() {
    return dotBookLoaded;
  }

  public static synchronized boolean isLoading() {
    return loadingFlag;
  }
  public static synchronized boolean isClosing() {
    return closingFlag;
  }

  public static boolean isVerticalMode() {
    // A legacy book's own layoutType takes precedence over the preference-driven writingMode.
    if (legacyBook != null) {
      return legacyBook.layoutType == 1;
    }
    return writingMode == 1;
  }
  
  /**
   * True when a new-format book loaded, since loadBook sets legacyLoaded with it, or when a legacy
   * book's header details code is 0x230; reflowDotBook returns without laying out unless this
   * holds.
   */
  public static boolean isSpecialLayout() {
    if (DotBookStore.newBookLoaded) {
      if (DotBookStore.legacyLoaded) {
        return true;
      }
    } else if (DotBookStore.legacyLoaded && legacyBook != null) {
      if (legacyBook.info != null) {
        if (legacyBook.info.details != null) {
          if (legacyBook.info.details.code == 0x230) {
            return true; // レガシーからスペシャルレイアウト
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Packs a resume position: in comic mode just currentPosition, otherwise the legacy text
   * position in the high 32 bits and getPagePosition() in the low 32 bits. Example: text position
   * 0x10 and page 3 give 0x0000001000000003. pageFromPosition unpacks it.
   */
  public static long getPosition() {
    long pagePos = 0;
    long linePos = 0;

    if (comicMode) {
      if (currentPosition != 0) {
        if (!spread) {
          pagePos = currentPosition;
        } else {
          pagePos = currentPosition;
        }
      }
    } else {
      linePos = (legacyBook == null) ? -1 : legacyBook.pageToPosition(currentPosition);
      // Masking before the shift keeps a negative value from sign-extending; with no legacy book
      // the -1 becomes 0xFFFFFFFF in the high half.
      linePos = 0xFFFFFFFFL & linePos;

      pagePos = getPagePosition();
      pagePos = 0xFFFFFFFFL & pagePos;

      linePos = (linePos << 32) & 0xFFFFFFFF00000000L;

      pagePos = linePos | pagePos;
    }
    return pagePos;
  }

  /**
   * Forces comic mode before opening and restores the caller's comicMode if the open fails or
   * throws, so the legacy fallback starts from the earlier mode. History and the reflow counter
   * are reset even when loading fails.
   */
  private static boolean loadNewDotBook() {
    boolean success = false;
    boolean restoreComic = comicMode;
    long time;

    reflowCounter = 0;
    clearAccessHistory();

    try {
      comicMode = true;
      updateModeByScreen();
      loadWritingMode();

      String path = DotBookStore.bookPath;
      time = System.currentTimeMillis();
      newBook = new BookReader2();
      if (!newBook.openFile(path)) {
        comicMode = restoreComic;
      } else {
        time = System.currentTimeMillis() - time;
        logger.debug("new NewDotBook [" + time + " ms]");
        success = true;
      }
    } catch (Exception e) {
      logger.error("dotBook(" + DotBookStore.bookPath + ") load failed. " + e.getMessage());
      comicMode = restoreComic;
    }
    return success;
  }

  /**
   * Succeeds only when open returns 0; any other code or an exception leaves the result false.
   */
  private static boolean loadLegacyDotBook() {
    boolean success = false;
    long time;

    reflowCounter = 0;
    clearAccessHistory();

    try {
      // Start in text mode so reflowDotBook can switch to comic mode from the image ratio.
      if (autoComicMode) {
        comicMode = false;
      }

      updateModeByScreen();
      getFontScale();
      loadWritingMode();

      String path = DotBookStore.bookPath;
      time = System.currentTimeMillis();

      legacyBook = new LegacyDotBook();
      if (legacyBook.open(path) == 0) { // 開けたら次へ
        time = System.currentTimeMillis() - time;
        logger.debug("new LegacyDotBook [" + time + " ms]");
        success = true;
      }
    } catch (Exception e) {
      logger.error("dotBook(" + DotBookStore.bookPath + ") load failed. " + e.getMessage());
    }
    return success;
  }

  /**
   * Lays out the legacy book for the current screen and returns 0 on success or -1 when the
   * content is empty or reflow fails. At most two passes run: a second pass happens only when
   * switching to comic mode also forces layoutMode from 2 to 1, which changes the render height.
   * An exception on the first pass forces comic mode once for the same purpose.
   */
  private static int reflowDotBook() {
    int result = 0;
    if (legacyBook == null) {
      return result;
    }

    if (!isSpecialLayout()) {
      return result;
    }
    reflowCounter++;
    logger.verbose("BEGIN reflowDotBook(" + DotBookStore.reflowCounter + ")");    

    // In comic mode a landscape layout is reduced to 1 unless the screen is large or the layout is
    // locked, before any measuring is done.
    if (comicMode && layoutMode == 2) {
      if (!isLargeScreen() && !lockedLayout) {
        layoutMode = 1;
      }
    }

    for (int loopCount = 0; loopCount < 2; loopCount++) {
      logger.debug("starting reflowDotbook: counter=" + loopCount);
    
      int width = screenWidth;
      int height = getRenderHeight();

      getFontScale();
      loadWritingMode();
      // While ready is false, getPageCount reports -1 and drawPageToBitmap skips drawing.
      legacyBook.ready = false;
      legacyBook.resetState();
      Rect viewRect = new Rect(0, 0, width, height);
      logger.verbose("dotBook view rect=" + viewRect.toShortString());
      legacyBook.setViewport(1.0f, 0, 0);
      long time = System.currentTimeMillis();
      try {
        // The book's reflow takes 1 for vertical and -1 for anything else, including the unset -1.
        int wmode = (writingMode == 1) ? 1 : -1;
        legacyBook.reflow(viewRect, fontScale, wmode);
        boolean isContentEmpty = legacyBook.contentEmpty;
        if (!isContentEmpty) { // コンテントが存在した
          result = 0;
        } else { // コンテントが存在しない
          result = -1;
        }
        time = System.currentTimeMillis() - time;
        logger.debug("firstReflow [" + time + " ms] count=" + loopCount);
        if (result < 0) {
          legacyLoaded = false;
          break;
        }

        // 画像ページが大半ならマンガモードへ切り替える
        if (autoComicMode && !comicMode) {
          // Example: 10 pages with 8 or more images gives limited 8 <= imageCount, so comic mode
          // turns on, while 7 images keeps text mode. The float product is truncated toward zero.
          int limited = (int) (legacyBook.pageMax * 0.8f);
          if (limited <= legacyBook.imageCount) {
            logger.info(
                "Change mode comicmode 1: maxpage=" + legacyBook.pageMax + " imgcnt=" + legacyBook.imageCount);
            comicMode = true;
            legacyBook.comicFlag = true;
            
            if (layoutMode == 2) {
              if (!isLargeScreen() && !lockedLayout) {
                layoutMode = 1;
              // The loop restarts only when the render height basis changed; otherwise control
              // reaches the break below with result 0.
              continue; // 再構築する
              }
            }
          }
        }
        break;
      } catch (Exception ex) {
        logger.error("dotbook.firstReflow failed. " + ex.getMessage());
        if (loopCount == 0) {
          if (autoComicMode) {
            if (!comicMode) { // マンガモードへ一回だけ強制変更
              logger.info("Change mode comicmode 3");
              comicMode = true;
              legacyBook.comicFlag = true;

              if (layoutMode == 2) {
                if (!isLargeScreen() && !lockedLayout) {
                  layoutMode = 1;
                continue; // 再構築する
                }
              }
            }
          }
        }
      }
      // Reached only after an exception that did not restart the loop.
      result = -1;
      break;

    }

    logger.verbose("comicmode=" + comicMode + " maxpage=" + legacyBook.pageMax + " imgcnt=" + legacyBook.imageCount);
    logger.verbose("END reflowDotBook(" + DotBookStore.reflowCounter + ")");

    return result;
  }

  // historyクリア
  private static void clearAccessHistory() {
    for (int i = 0; i < accessHistory.length; i++) {
      accessHistory[i] = -1L;
    }
    historyCount = 0;
  }

  // 最終ページの取得
  public static int getLastPage(String prefsKey) {
    // A null key falls back to the book's prefix key, and a missing or non-long value reads as 0,
    // which in comic mode becomes page 0.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    if (prefsKey == null) {
      prefsKey = prefsPrefix + ".last_access_page";
    }
    logger.verbose("key = " + prefsKey + " : Preference = " + prefs.toString());
    long preferLong = 0;
    try {
      preferLong = prefs.getLong(prefsKey, 0);
    } catch (Exception ex) {
    }
    // pageFromPosition 関数で保存位置からページ番号を得る
    int page = pageFromPosition(preferLong);
    return page;
  }

  // オフスクリーンビットマップの取得
  public static Bitmap getPageBitmap(int pos, int page) {
    // pos selects one of three cache slots. A slot is redrawn only when its recorded page differs,
    // so anything that changes how the same page renders needs clearPageBitmapPages first.
    if (pos < 0 || pos >= pageBitmapPages.length) {
      return null;
    }
    Bitmap bitmap = null;
    try {
      if (pageBitmapPages[pos] == page) { // 同じページなら前に使ったビットマップがそのまま使える
        bitmap = pageBitmaps[pos];
      } else {
        bitmap = createPageBitmap(pos);
        drawPageToBitmap(bitmap, page);
        pageBitmapPages[pos] = page;
        logger.verbose("getPageBitmaps pos=" + pos + " page=" + page);
      }
    } catch (Exception ex) {
      logger.error("getPageBitmaps(" + pos + ", " + page + ") failed. : " + ex.getMessage());
    }
    return bitmap;
  }

  // 本が開いていることをチェックし、開いていれば指定ページを描く
  public static Bitmap renderPage(Bitmap bitmap, int page) {
    drawPageToBitmap(bitmap, page);
    return bitmap;
  }

  public static void onIdle() {
  }

  public static void setScrollPosition(float x, float y) {
    logger.verbose("setStorePos() x=" + x + " y=" + y + " px="+scrollX + " py="+scrollY);
    scrollX = x;
    scrollY = y;
  }
  
  /**
   * 0 stores the string that loadWritingMode maps to 0, and any other value stores the one it maps
   * to 1.
   */
  public static void saveWritingMode(int direction) {
    String key = "kumi_setting";
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    SharedPreferences.Editor editor = prefs.edit();
    if (direction == 0) {
      editor.putString(key, "\u6a2a\u66f8\u304d");
    } else {
      editor.putString(key, "\u7e26\u66f8\u304d");
    }
    editor.commit();
  }

  /**
   * When all 10 slots are used, entries shift down one and the oldest is dropped. Example: with
   * historyCount 10, slot 0 is lost, slots 1..9 move to 0..8, the position lands in slot 9, and
   * historyCount stays 10.
   */
  public static void pushAccessHistory(long position) {
    if (historyCount >= accessHistory.length) {
      for (int i = 1; i < accessHistory.length; i++) {
        accessHistory[i - 1] = accessHistory[i];
      }
      historyCount = accessHistory.length - 1;
    }
    accessHistory[historyCount] = position;
    historyCount++;
  }

  /**
   * The view rectangle grows with zoom (320x480 at zoom 2 gives 640x960) and the scroll offsets
   * are passed negated as the viewport origin. Errors are logged, not thrown.
   */
  public static void drawPage(Bitmap bitmap, int page, float scrollX, float scrollY, float zoom) {
    if (legacyBook != null) {
      try {
        Canvas canvas;
        int width, height;
        width = (int) (screenWidth * zoom);
        height = (int) (getRenderHeight() * zoom);
        Rect viewRect;
        viewRect = new Rect(0, 0, width, height);
        legacyBook.setViewport(zoom, -scrollX, -scrollY);
        legacyBook.setRect(viewRect);
        canvas = new Canvas(bitmap);
        logger.verbose("render Start");
        long time = System.currentTimeMillis();
        legacyBook.drawPage(canvas, page);
        time = System.currentTimeMillis() - time;
        logger.debug("renderEx [" + time + " ms]");
      } catch (Exception e) {
        logger.error("drawDotbookEx(): " + e.getMessage());
      }
    } else {
      try {
        Canvas canvas;
        int width, height;
        width = (int) (screenWidth * zoom);
        height = (int) (getRenderHeight() * zoom);
        Rect viewRect;
        viewRect = new Rect(0, 0, width, height);
        newBook.setViewport(zoom, -scrollX, -scrollY);
        newBook.setClipRect(viewRect);
        canvas = new Canvas(bitmap);
        logger.verbose("render Start");
        long time = System.currentTimeMillis();
        newBook.drawPage(canvas, page);
        time = System.currentTimeMillis() - time;
        logger.debug("renderEx [" + time + " ms]");
      } catch (Exception e) {
        logger.error("drawDotbookEx(): " + e.getMessage());
      }
    }

  }

  /**
   * Stretches part of stockBitmap over the whole screen: the source starts at |scroll|/zoom and
   * spans the screen size divided by zoom. Example: a 320x480 screen, zoom 2 and scroll (-100,
   * -60) take source (50,30)-(210,270). It also updates the book viewport and records drawScale.
   */
  public static void drawStock(Canvas canvas, float scrollX, float scrollY, float zoom) {
    if (legacyBook != null) {
      legacyBook.setViewport(zoom, -scrollX, -scrollY);
      if (stockBitmap == null) {
        logger.error("stock error");
      } else {
        drawScale = zoom;
        if (canvas != null) {
          PointF ptBmp = new PointF(scrollX, scrollY);
          ptBmp.x = Math.abs(ptBmp.x / zoom);
          ptBmp.y = Math.abs(ptBmp.y / zoom);
          Rect bmpRect =
              new Rect((int) ptBmp.x, (int) ptBmp.y, (int) ((float) screenWidth / zoom)
                  + (int) ptBmp.x, (int) ((float) screenHeight / zoom) + (int) ptBmp.y);
          Rect dsRect = new Rect(0, 0, screenWidth, screenHeight);
          canvas.drawBitmap(stockBitmap, bmpRect, dsRect, null);
          logger.verbose("DSIE draw");
        }
      }
    } else {
      newBook.setViewport(zoom, -scrollX, -scrollY);
      if (stockBitmap == null) {
        logger.error("stock error");
      } else {
        drawScale = zoom;
        if (canvas != null) {
          PointF ptBmp = new PointF(scrollX, scrollY);
          ptBmp.x = Math.abs(ptBmp.x / zoom);
          ptBmp.y = Math.abs(ptBmp.y / zoom);
          Rect bmpRect =
              new Rect((int) ptBmp.x, (int) ptBmp.y, (int) ((float) screenWidth / zoom)
                  + (int) ptBmp.x, (int) ((float) screenHeight / zoom) + (int) ptBmp.y);
          Rect dsRect = new Rect(0, 0, screenWidth, screenHeight);
          canvas.drawBitmap(stockBitmap, bmpRect, dsRect, null);
          logger.verbose("DSIE draw");
        }
      }
    }
  }

  public static void saveDirection(String kumikey, int direction) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    if (kumikey == null) {
      kumikey = DotBookStore.prefsPrefix + ".kumi_direction";
    }
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(kumikey, direction);
    editor.commit();
  }

  /**
   * Asset fonts always load; the local font is added only when isMainFont is false.
   */
  public static void loadFonts(boolean isMainFont) {
    FontLoader.loadAssetFonts(activity, isMainFont);
    if (!isMainFont) {
      FontLoader.loadLocalFont();
    }
  }

  /**
   * Defaults to 2.0 and maps three recognised fontsize_setting values to 2.5, 2.0 and 1.5. The
   * result is also stored in fontScale, which reflowDotBook passes to the book.
   */
  public static float getFontScale() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    String fontscale = prefs.getString("fontsize_setting", "");
    float size = 2.0f;
    DotBookStore.fontScale = size;// デフォルト
    if ("\u5927".equals(fontscale)) {
      DotBookStore.fontScale = 2.5f;
    }
    if ("\u4e2d".equals(fontscale)) {
      DotBookStore.fontScale = 2.0f;
    }
    if ("\u5c0f".equals(fontscale)) {
      DotBookStore.fontScale = 1.5f;
    }
    return DotBookStore.fontScale;
  }

  /**
   * Reverses getPosition. In comic mode the low half is the page, but in a landscape spread it is
   * halved rounding up, so 5 gives (5+1)/2 = 3. Otherwise the legacy book turns the high half into
   * a page; if that is out of range the low half is used, and then 0. Text mode needs a legacy
   * book.
   */
  public static int pageFromPosition(long offset) {
    int lowInt = (int) (offset & 0xFFFFFFFFL);
    int highInt = (int) ((offset >> 32) & 0xFFFFFFFFL);

    int page = 0, div = 0;

    if (comicMode) {
      if (lowInt == 0) {
        page = 0;
      } else {
        if (!spread) {
          page = lowInt;
        } else {
          if (layoutMode == 2) {
            lowInt += 1;
            div = lowInt / 2;
            page = div;
          } else {
            page = lowInt;
          }
        }
      }
    } else {
      page = legacyBook.positionToPage(highInt);
      int pageTotal = getPageCount();
      if (page < 0 || page > pageTotal - 1) {
        if (lowInt < 0 || lowInt > pageTotal - 1) {
          page = 0;
        } else {
          page = lowInt;
        }
      }
    }
    return page;
  }

  public static int getSavedDirection(String kumikey) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    if (kumikey == null) {
      kumikey = DotBookStore.prefsPrefix + ".kumi_direction";
    }
    logger.verbose("kumikey = " + kumikey + " : Preference = " + prefs.toString());
    // -1 means no direction was ever saved under this key.
    int direction = prefs.getInt(kumikey, -1);
    return direction;
  }

  public static void setPagePosition(int page) {
    if (layoutMode != 2 || !comicMode || !spread) {
      currentPosition = page;
    } else {
      // Spread pages map to odd raw positions: page 3 stores 5, and getPagePosition maps 5 back as
      // (5+1)/2 = 3.
      currentPosition = page * 2 - 1;
    }
  }

  public static void setScreenSize(int width, int height) {
    // Only a real size change re-derives layoutMode, so an unchanged size keeps a layoutMode that
    // layout code forced to 1.
    if (screenWidth != width || screenHeight != height) {
      screenWidth = width;
      screenHeight = height;
      updateModeByScreen();
    }
  }

  // ページをビットマップに描画する
  private static void drawPageToBitmap(Bitmap bitmap, int page) {
    Canvas canvas;
    if (legacyBook != null) {
      try {
        Rect viewRect;
        if (hasPageContent()) {
          if (page >= 0 && page < getPageCount()) {
            int width = screenWidth;
            int height = getRenderHeight();

            viewRect = new Rect(0, 0, width, height);
            legacyBook.setViewport(baseZoom, 0, 0);
            legacyBook.setRect(viewRect);
            canvas = new Canvas(bitmap);
            logger.verbose("render Start");
            long time = System.currentTimeMillis();
            legacyBook.drawPage(canvas, page);
            time = System.currentTimeMillis() - time;
            logger.debug("render [" + time + " ms]");
          }
        }
      } catch (Exception e) {
        logger.error("drawLDotbook(): " + e.getMessage());
      }
    } else {
      try {
        Rect viewRect;
        if (page < getPageCount() && page >= 0) {
          int width = screenWidth;
          int height = getRenderHeight();

          viewRect = new Rect(0, 0, width, height);
          newBook.setViewport(baseZoom, 0, 0);
          newBook.setClipRect(viewRect);
          canvas = new Canvas(bitmap);
          logger.verbose("render Start");
          long time = System.currentTimeMillis();
          newBook.drawPage(canvas, page);
          time = System.currentTimeMillis() - time;
          logger.debug("render [" + time + " ms]");
        }
      } catch (Exception e) {
        logger.error("drawNDotbook(): " + e.getMessage());
      }
    }
  }

  public static int loadWritingMode() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    String direction = prefs.getString("kumi_setting", "");
    // -1 remains when the setting is missing or matches neither string that saveWritingMode
    // stores.
    writingMode = -1;
    if ("\u6a2a\u66f8\u304d".equals(direction)) {
      writingMode = 0;
    }
    if ("\u7e26\u66f8\u304d".equals(direction)) {
      writingMode = 1;
    }
    return writingMode;
  }

  public static int downloadFont(String url) {
    int result = FontLoader.downloadFont(url);
    // A result of 0 is treated as success and triggers loading the local font.
    if (result == 0) {
      FontLoader.loadLocalFont();
    }
    return result;
  }

  // オフスクリーンバッファ作成
  private static Bitmap createPageBitmap(int pos) {
    int width = screenWidth;
    int height = screenHeight;
    if (pageBitmaps[pos] != null) { // 作成済みならそのまま使う
      return pageBitmaps[pos];
    }
    try {
      pageBitmaps[pos] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      if (pageBitmaps[pos] != null) {
        pageBitmaps[pos].eraseColor(Color.BLACK);
      }
    } catch (Exception ex) {
      logger.error("can not create drawBitmap x=" + width + " y=" + height + " pos=" + pos);
      return null;
    }
    return pageBitmaps[pos];
  }

  /**
   * Takes bookMode from the legacy header when present, else 1, and overwrites writingMode with
   * it.
   */
  public static int readBookMode() {
    int mode;
    if (legacyBook != null && legacyBook.info != null && legacyBook.info.details != null) {
      mode = legacyBook.info.details.bookMode;
      writingMode = mode;
    } else {
      mode = 1;
      writingMode = mode;
    }
    return mode;
  }

  // ==============================================ページ位置保存
  public static void savePosition(String bookKey) {
    if (prefsPrefix != null) {
      String key = bookKey;
      String kumikey;
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      SharedPreferences.Editor editor = prefs.edit();

      if (bookKey == null) {
        key = DotBookStore.prefsPrefix + ".last_access_page";
        kumikey = DotBookStore.prefsPrefix + ".kumi_direction";
      } else {
        int index = bookKey.indexOf(".last_access_page");
        String temp = bookKey.substring(0, index); // ファイル名の取得
        kumikey = temp + ".kumi_direction";
      }

      logger.verbose("Stdcall key = " + key + " : kumi = " + kumikey);
      editor.putLong(key, getPosition());
      editor.putInt(kumikey, (DotBookStore.isVerticalMode() == true) ? 1 : 0);
      editor.commit();
    }
  }

  public static boolean canUseReflow() {
    // True for new-format books, for non-fixed legacy books, or once fonts are loaded.
    return (legacyBook == null || !legacyBook.fixed || FontLoader.isLoaded());
  }

  public static boolean hasSavedDirection(String kumikey) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    if (kumikey == null) {
      kumikey = DotBookStore.prefsPrefix + ".kumi_direction";
    }
    int direction = prefs.getInt(kumikey, -1);
    return (direction != -1);
  }

  /**
   * newBookLoaded marks the new format, while legacyLoaded is set for either successful format;
   * isSpecialLayout relies on both.
   */
  public static boolean loadBook() {
    boolean result = false;

    // 本を読み込む
    newBookLoaded = false;
    if (loadNewDotBook()) {
      newBookLoaded = true;
      legacyLoaded = true;
      result = true;
    } else if (loadLegacyDotBook()) {
      legacyLoaded = true;
      result = true;
    } else {
      legacyLoaded = false;
    }
    
    return result;
  }
  
  public static void applyBookSettings() {
    if (legacyBook != null) {
      legacyBook.setFixed(legacyBook.fixed);
    }
  }
  
  /**
   * Legacy books go through reflowDotBook. A new-format book only gets its viewport and clip rect
   * set for the current screen and returns 0. Returns -1 when neither book exists.
   */
  public static int layoutBook() {
    int result = 0;
    if (legacyBook == null) {
      if (newBook == null) {
        return -1;
      } else {
        if (comicMode && DotBookStore.layoutMode == 2) {
          if (!isLargeScreen() && !lockedLayout) {
            DotBookStore.layoutMode = 1;
          }
        }
        int width = DotBookStore.screenWidth;
        int height = getRenderHeight();
        Rect viewRect;

        getFontScale();
        loadWritingMode();

        viewRect = new Rect(0, 0, width, height);
        logger.verbose("notBook view rect=" + viewRect.toShortString());
        newBook.setViewport(1.0f, 0, 0);
        long time = System.currentTimeMillis();
        newBook.setClipRect(viewRect);
        time = System.currentTimeMillis() - time;
        logger.debug("firstReflow [" + time + " ms]");
      }
    } else {
      result = reflowDotBook();
    }
    return result;
  }

  public static void closeBook() {
    if (legacyBook != null) {
      legacyBook.close();
      legacyBook = null;
    }
    if (newBook != null) {
      // The new-format book saves its bookmark before the reference is dropped.
      newBook.saveBookMark();
      newBook = null;
    }
  }

  public static boolean hasPageContent() {
    // A legacy book must also be laid out (ready); a new-format book counts as soon as it exists.
    return (legacyBook != null) ? legacyBook.ready : (newBook != null);
  }

  public static int getContentsPage() {
    return (legacyBook != null) ? legacyBook.getContentsPage() : 0;
  }

  public static void recycleBitmaps() {
    for (int i = 0; i < DotBookStore.pageBitmaps.length; i++) {
      if (DotBookStore.pageBitmaps[i] != null && !DotBookStore.pageBitmaps[i].isRecycled()) {
        DotBookStore.pageBitmaps[i].recycle();
      }
      DotBookStore.pageBitmaps[i] = null;
    }
    if (DotBookStore.stockBitmap != null && !DotBookStore.stockBitmap.isRecycled()) {
      DotBookStore.stockBitmap.recycle();
    }
    DotBookStore.stockBitmap = null;
  }

  public static int getPagePosition() {
    if (layoutMode != 2 || !comicMode || !spread) {
      return currentPosition;
    }

    // Reverses setPagePosition for spreads by rounding half up: raw 5 gives 3.
    return (currentPosition + 1) / 2;
  }

  public static int getPageCount() {
    // -1 means no book, or a legacy book not laid out yet. A new-format page p draws the MPIC
    // entry p * entriesPerPage + pageOffset, so the count is the number of pages whose entry
    // exists.
    int result = -1;
    if (legacyBook != null) {
      if (!legacyBook.ready) {
        result = -1;
      } else {
        result = legacyBook.pageMax;
      }
    } else if (newBook != null) {
      HeaderInfo header = newBook.book.pageHeader;
      long last = header.entryCount - 1 - BookReader2.pageOffset;
      // Example: 21 entries, pageOffset 1 and 2 entries per page give last 19 and 19/2 + 1 = 10
      // pages. Zero entriesPerPage, or no entries after the offset, gives 0.
      result = (last < 0 || header.entriesPerPage <= 0) ? 0 : (int) (last / header.entriesPerPage) + 1;
    }
    return result;
  }

  public static void onSuspend() {
  }

  public static void clearPageBitmapPages() {
    for (int i = 0; i < pageBitmapPages.length; i++) {
      pageBitmapPages[i] = -1;
    }
  }

  public static boolean isScrolling() {
    logger.verbose("isScrollBmp() x=" + scrollX + " y=" + scrollY);
    if (scrollX == 0.0f && scrollY == 0.0f) {
      logger.verbose(" noScroll");
      return false;
    } else {
      logger.verbose(" Scroll");
      return true;
    }
  }

  public static void resetScroll() {
    DotBookStore.scrollY = 0.0f;
    DotBookStore.scrollX = 0.0f;
  }

  public static int getScreenWidth() {
    return DotBookStore.screenWidth;
  }

  // ============================表示単位取得

  public static int getRenderHeight() {
    // In layoutMode 1 the height becomes width * width / height: an 800x480 screen gives 800 *
    // 1.667 = 1333. In other modes it is the screen height.
    return layoutMode == 1
        ? (int) (screenWidth * ((float) screenWidth / screenHeight)) : screenHeight;
  }

  public static boolean updateModeByScreen() {
    boolean result = false;
    int layout;
    // A square screen counts as portrait; the result is true only for landscape.
    if (screenWidth > screenHeight) { // 横長
      layout = 2;
      result = true;
    } else { // 縦長
      layout = 0;
    }
    layoutMode = layout;
    return result;
  }

  /**
   * Divides the pixel diagonal by the dpi of the longer axis to get inches; 7 or more counts as
   * large. Example: 1280x800 at 160 dpi gives about 1509 / 160 = 9.4. Needs activity to be set.
   */
  public static boolean isLargeScreen() {
    DisplayMetrics dm = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

    double screenWInches, screenHInches, d;
    float xdpi;
    
    screenWInches = dm.widthPixels;
    screenHInches = dm.heightPixels;
    xdpi = (screenWInches >= screenHInches) ? dm.xdpi : dm.ydpi;
    d = Math.sqrt(Math.pow(screenWInches, 2.0) + Math.pow(screenHInches, 2.0));
    return (d / xdpi) >= 7.0;
  }

  public static void loadBackPageState() {
    // bpsファイルからのオブジェクト読み込み
    String fileName;
    ByteBuffer bb;
    byte[] bytes;
    FileInputStream fis = null;
    fileName = DotBookStore.prefsPrefix + "_back_page_state.bps";
    // The layout is a 4-byte count followed by ten 8-byte positions (4 + 10 * 8 = 84), read
    // big-endian as ByteBuffer does by default.
    bb = ByteBuffer.allocate(84);
    bytes = new byte[84];
    try {
      fis = activity.openFileInput(fileName);
      // A missing file is ignored and history stays unchanged; bytes that this read does not fill
      // stay zero.
      fis.read(bytes);
      fis.close();
      fis = null;
      bb.put(bytes);
      bb.position(0);

      // historyCount読みこみ
      historyCount = bb.getInt();
      for (int i = 0; i < 10; i++) {
        // accessHistory読み込み
        accessHistory[i] = bb.getLong();
      }
    } catch (Exception ex) {
    } finally {
      try {
        if (fis != null) {
          fis.close();
        }
      } catch (Exception ex2) {
      }
    }
  }

  public static long popAccessHistory() {
    // Returns -1 when empty, the same value that cleared slots hold.
    if (historyCount <= 0) {
      return -1;
    }
    historyCount--;
    long position = accessHistory[historyCount];
    return position;
  }

  public static synchronized void markDotBookLoaded() {
    loadingFlag = false;
    closingFlag = false;
    dotBookLoaded = true;
  }

  /**
   * Sets loading as well as closing, so isLoading reports busy during the close. It releases the
   * legacy book and cancels any font download.
   */
  public static synchronized void beginClose() {
    closingFlag = true;
    loadingFlag = true;
    if (legacyBook != null) {
      legacyBook.release();
    }
    FontLoader.cancelDownload();
  }
}
