/*
 * Gives the current window size as a Rect, using the API that the device's level offers.
 */
package com.mz.jix;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.WindowManager;

final class WindowManagerUtil
{
    /**
     * The window's bounds; before API 30, the real size of the default display.
     */
    @SuppressWarnings("deprecation")
    static Rect getCurrentWindowMetrics(final WindowManager windowManager)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return windowManager.getCurrentWindowMetrics().getBounds();
        }

        // getRealSize counts the system bar areas too, so a 1080 by 2400 display gives Rect(0, 0,
        // 1080, 2400) whatever the window's own size.
        final Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        return new Rect(0, 0, size.x, size.y);
    }
}
