package jp.co.welrirel.android.gp.dotbookviewer;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

final class PageImageHandler extends Handler {
    final LaplaceViewer viewer;

    PageImageHandler(LaplaceViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public final void handleMessage(Message message) {
        // message.what indexes splashBitmaps directly, so it must be within the array. Null views,
        // arrays or bitmaps are skipped silently.
        if (viewer.splashImage != null && viewer.splashBitmaps != null) {
            Bitmap bitmap = viewer.splashBitmaps[message.what];
            if (bitmap != null) {
                viewer.splashImage.setImageBitmap(bitmap);
            }
        }
    }
}
