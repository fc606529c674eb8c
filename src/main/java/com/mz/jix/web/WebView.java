/*
 * A web view whose settings object turns JavaScript and DOM storage on or off, and which can
 * ignore native touches or block scrolling moves. With rtt on, it also renders its page into a
 * pixel array that it hands to the native engine. sizeUpdated, setWidgetSize and setRtt must all
 * be called before updateTexture draws anything.
 */
package com.mz.jix.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

public class WebView extends android.webkit.WebView {
    /**
     * Used when the constructor gets null; both features are then on.
     */
    public static class Settings {
        public boolean javaScriptEnabled = true;
        public boolean domStorageEnabled = true;
    }

    private boolean _ignoreNativeTouch = false;
    private boolean _scrollEnabled = true;
    private boolean _rtt = false;
    /**
     * The page's laid-out size, set by sizeUpdated; updateTexture scales from this size to the
     * widget size.
     */
    private int _width = 0;
    private int _height = 0;
    private int _widgetWidth = 0;
    private int _widgetHeight = 0;

    public WebView(Context context, Settings settings) {
        super(context);
        if (settings == null) {
            settings = new Settings();
        }
        getSettings().setJavaScriptEnabled(settings.javaScriptEnabled);
        getSettings().setDomStorageEnabled(settings.domStorageEnabled);
    }

    public void hide() {
        setVisibility(View.INVISIBLE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void ignoreNativeTouch(boolean value) {
        _ignoreNativeTouch = value;
    }

    public void sizeUpdated(int width, int height) {
        _width = width;
        _height = height;
    }

    public void setScrollEnabled(boolean enabled) {
        _scrollEnabled = enabled;
    }

    public void setRtt(boolean value) {
        _rtt = value;
    }

    public void setWidgetSize(int width, int height) {
        _widgetWidth = width;
        _widgetHeight = height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Leaves the event unconsumed, so the page never sees it.
        if (_ignoreNativeTouch) {
            return false;
        }
        // With scrolling off, moves are taken but not passed on, so the page does not scroll.
        if (!_scrollEnabled && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Draws the page, scaled from the web view's size to the widget's, into an ARGB bitmap of the
     * widget's size and hands its pixels to the engine. Does nothing while rtt is off.
     */
    public void updateTexture() {
        if (!_rtt) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(_widgetWidth, _widgetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // For example, a page laid out at 800x600 and drawn into a 400x300 widget is scaled by 0.5
        // each way, so the whole page fits the bitmap.
        canvas.scale((float) _widgetWidth / _width, (float) _widgetHeight / _height);
        draw(canvas);
        int[] pixels = new int[_widgetWidth * _widgetHeight];
        // The row stride equals the widget width, so pixel (x, y) lands at index y * width + x;
        // the bitmap can be freed right after, because only the array is passed on.
        bitmap.getPixels(pixels, 0, _widgetWidth, 0, 0, _widgetWidth, _widgetHeight);
        bitmap.recycle();
        nativeUpdateTexture(pixels, _widgetWidth, _widgetHeight);
    }

    private native void nativeUpdateTexture(int[] pixels, int width, int height);
}
