/*
 * Applies one typeface to the spanned text by setting it on the paint.
 */
package com.mz.jix;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws and measures its text in the given typeface.
 */
class CustomTypefaceSpan
        extends MetricAffectingSpan
{
    CustomTypefaceSpan(final Typeface typeface)
    {
        _typeface = typeface;
    }

    @Override
    public void updateDrawState(final TextPaint paint)
    {
        paint.setTypeface(_typeface);
    }

    @Override
    public void updateMeasureState(final TextPaint paint)
    {
        // Measuring uses the same typeface as drawing, so line breaks are worked out from the
        // glyph widths that are actually drawn.
        paint.setTypeface(_typeface);
    }

    private final Typeface _typeface;
}
