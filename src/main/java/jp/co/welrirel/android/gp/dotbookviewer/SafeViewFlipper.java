/*
 * ViewFlipper whose window attach and detach callbacks swallow any IllegalArgumentException thrown
 * by the superclass, so such a failure never escapes the view; other exception types still
 * propagate.
 */
package jp.co.welrirel.android.gp.dotbookviewer;

import android.content.Context;
import android.widget.ViewFlipper;

public final class SafeViewFlipper extends ViewFlipper {

    public SafeViewFlipper(Context context) {
        super(context);
    }

    @Override
    protected final void onAttachedToWindow() {
        try {
            super.onAttachedToWindow();
        } catch (final IllegalArgumentException ignored) {}
    }

    @Override
    protected final void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (final IllegalArgumentException ignored) {}
    }

}
