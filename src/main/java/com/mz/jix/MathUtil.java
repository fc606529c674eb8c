package com.mz.jix;

import android.graphics.Point;

final class MathUtil
{
    /**
     * a - b.
     */
    static Point subtract(final Point a,
                          final Point b)
    {
        return new Point(a.x - b.x, a.y - b.y);
    }

    /**
     * The point of an { x, y } pair, as getLocationOnScreen fills it.
     */
    static Point toPoint(final int[] xy)
    {
        return new Point(xy[0], xy[1]);
    }
}
