/*
 * Renders text strings into pixel buffers and measures the boxes they need, using Android text
 * layout. Every entry point first builds a TextPaint with forceFixupFont, which takes a custom
 * font from loaded content or falls back to the DroidSans system files, and then a styled string
 * with getAttributedFinalString, which applies case, letter spacing, ellipsis and custom-emoji
 * spans. The measuring paths then build a StaticLayout, while generateTextureRepresentationImpl
 * builds a DynamicLayout, draws fill, gradient, stroke and shadow passes onto an ARGB bitmap and
 * returns its pixels in a TextureData. Fonts are cached in a static map keyed by name, and the GL
 * maximum texture size in a static field; both are filled on first use. copyTextureToStream
 * separately writes raw RGBA bytes as a TGA image.
 */
package com.mz.jix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.opengl.GLES10;
import android.os.Build;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;

import androidx.annotation.UiThread;

import com.mz.jix.report.CrashReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PlatformText {

    /**
     * Key under which a stack trace is stored with the crash reporter when writing a texture to a
     * stream fails.
     */
    private static final String kCrashKeyPlatformText = "PlatformText";
    /**
     * Every TextPaint made by forceFixupFont starts with anti-aliasing on.
     */
    private static final int kPaintFlags = Paint.ANTI_ALIAS_FLAG;
    /**
     * System font files used when no custom font family is given or the custom one cannot be
     * loaded; bold text uses the second file.
     */
    private final static String kDroidSansPath = "/system/fonts/DroidSans.ttf";
    private final static String kDroidSansBoldPath = "/system/fonts/DroidSans-Bold.ttf";
    /**
     * Extra width added for italic text is ceil(fontSize * 0.2), so a 30 px italic font gains 6 px
     * on the right for the slant of the last glyph.
     */
    private final static float ITALICS_EPSILON_MULTIPLIER = 0.2f;
    /**
     * Letter spacing at or below this value inserts no spaces at all, so zero and negative spacing
     * leave the string as it is.
     */
    private final static float LETTER_SPACING_THRESHOLD = 0.001f;
    private final static String kCustomEmojiFont = "customemoji-regular";

    private static final boolean kTextRectDebug = false;

    private static final float LETTER_SPACING_ANDR_TO_IOS_SMALL_SCALE_FACTOR = 0.18f;
    private static final float LETTER_SPACING_ANDR_TO_IOS_LARGE_SCALE_FACTOR = 0.06f;
    private static final float LETTER_SPACING_ANDR_TO_IOS_SMALL_FONT_SIZE = 22f;
    private static final float LETTER_SPACING_ANDR_TO_IOS_LARGE_FONT_SIZE = 64f;
    /**
     * Slope and intercept of the line through the two end points: (0.06 - 0.18) / (64 - 22) =
     * -0.12 / 42 ≈ -0.002857, and 0.18 + 0.002857 * 22 ≈ 0.24286.
     */
    private static final float LETTER_SPACING_ANDR_TO_IOS_SLOPE = -0.002857143f;
    private static final float LETTER_SPACING_ANDR_TO_IOS_INTERCEPT = 0.24285716f;

    /**
     * Integer codes received for the ellipsize option; getAttributedFinalString maps them to
     * TextUtils.TruncateAt and treats any other nonzero value as END.
     */
    private final static class EllipsizeMode {
        final static int ELLIPSIZE_NONE = 0;
        final static int ELLIPSIZE_START = 1;
        final static int ELLIPSIZE_MIDDLE = 2;
        final static int ELLIPSIZE_END = 3;
    }

    /**
     * Integer codes for the case transform applied before layout; unknown values leave the text
     * unchanged.
     */
    private final static class CaseStyle {
        final static int CASE_NONE = 0;
        final static int CASE_UPPERCASE = 1;
        final static int CASE_LOWERCASE = 2;
        final static int CASE_CAPITALIZE = 3;
    }

    /**
     * Integer codes for where a stroke sits against the glyph outline. Inner strokes are clipped
     * to pixels already drawn, middle strokes straddle the outline over the fill, and outer
     * strokes have the fill redrawn over their inner half.
     */
    private final static class StrokeStyle {
        final static int STROKE_INNER = 0;
        final static int STROKE_MIDDLE = 1;
        final static int STROKE_OUTER = 2;
    }

    /**
     * Integer codes in styledTextAttributeTypes; applyTextAttributes maps each to a span and skips
     * any other value.
     */
    private final static class TextAttributeType {
        final static int TEXTATTR_BACKGROUND_COLOR = 0;
        final static int TEXTATTR_COLOR = 1;
        final static int TEXTATTR_BOLD = 2;
        final static int TEXTATTR_ITALICS = 3;
        final static int TEXTATTR_UNDERLINED = 4;
    }

    /**
     * Bundle of drawing options that generateTextureRepresentation unpacks into positional
     * arguments. Colour channels are floats scaled by 255 and truncated, so 1.0 gives 255 and 0.5
     * gives 127. The sign of strokeWidth decides whether fill, stroke or both are drawn.
     */
    public static class TextOptions {
        String fontFamily;
        boolean multiColor;
        boolean italic;
        boolean bold;
        int fontSize;
        int whiteSpace; // unused
        int ellipsize;
        int textAlign;
        int caseStyle;
        float red;
        float green;
        float blue;
        float alpha;
        float letterSpacing;
        float lineSpacingMult;
        float strokeWidth;
        float strokeColorRed;
        float strokeColorGreen;
        float strokeColorBlue;
        float strokeColorAlpha;
        int strokeStyle;

        public TextOptions(final String fontFamily,
                    final boolean multiColor,
                    final boolean italic,
                    final boolean bold,
                    final int fontSize,
                    final int whiteSpace,
                    final int ellipsize,
                    final int textAlign,
                    final int caseStyle,
                    final float red,
                    final float green,
                    final float blue,
                    final float alpha,
                    final float letterSpacing,
                    final float lineSpacingMult,
                    final float strokeWidth,
                    final float strokeColorRed,
                    final float strokeColorGreen,
                    final float strokeColorBlue,
                    final float strokeColorAlpha,
                    final int strokeStyle) {
            this.fontFamily = fontFamily;
            this.multiColor = multiColor;
            this.italic = italic;
            this.bold = bold;
            this.fontSize = fontSize;
            this.whiteSpace = whiteSpace;
            this.ellipsize = ellipsize;
            this.textAlign = textAlign;
            this.caseStyle = caseStyle;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
            this.letterSpacing = letterSpacing;
            this.lineSpacingMult = lineSpacingMult;
            this.strokeWidth = strokeWidth;
            this.strokeColorRed = strokeColorRed;
            this.strokeColorGreen = strokeColorGreen;
            this.strokeColorBlue = strokeColorBlue;
            this.strokeColorAlpha = strokeColorAlpha;
            this.strokeStyle = strokeStyle;
        }
    }

    /**
     * Shadow settings in pixels. A positive shadowOffsetY is negated when drawn, so it moves the
     * shadow up, and the texture is padded by |offset| + 2 * blur on each axis.
     */
    public static class ShadowOptions {
        boolean shadowEnabled;
        float shadowOffsetX;
        float shadowOffsetY;
        float shadowColorRed;
        float shadowColorGreen;
        float shadowColorBlue;
        float shadowColorAlpha;
        float shadowBlur;

        public ShadowOptions(final boolean shadowEnabled,
                final float shadowOffsetX,
                final float shadowOffsetY,
                final float shadowColorRed,
                final float shadowColorGreen,
                final float shadowColorBlue,
                final float shadowColorAlpha,
                final float shadowBlur) {
            this.shadowEnabled = shadowEnabled;
            this.shadowOffsetX = shadowOffsetX;
            this.shadowOffsetY = shadowOffsetY;
            this.shadowColorRed = shadowColorRed;
            this.shadowColorGreen = shadowColorGreen;
            this.shadowColorBlue = shadowColorBlue;
            this.shadowColorAlpha = shadowColorAlpha;
            this.shadowBlur = shadowBlur;
        }
    }

    /**
     * Holder whose static fields are set when the class is first used, so the DroidSans files are
     * read only when text is first laid out, not when PlatformText loads. Callers are marked for
     * the UI thread, and the cache is a plain HashMap with no locking.
     */
    static class LazyFontInitialization {
        static final Typeface font = Typeface.createFromFile(kDroidSansPath);
        static final Typeface boldFont = Typeface.createFromFile(kDroidSansBoldPath);

        private static Typeface customEmojiFont = null;

        /**
         * Get the font to use to render custom emoji (emoji requiring custom icons to be rendered).
         *
         * @return the Typeface to use to render custom emoji
         */
        @UiThread
        static Typeface getCustomEmojiFont() {
            // The emoji typeface is kept in its own field once found. A null result is not kept
            // here, but getCustomFont then answers from its cached null without probing the
            // content again.
            if (customEmojiFont != null) {
                return customEmojiFont;
            }
            customEmojiFont = getCustomFont(kCustomEmojiFont);
            return customEmojiFont;
        }

        @UiThread
        static Typeface getCustomFont(String font) {
            // containsKey is checked rather than get, so a font found missing earlier returns its
            // cached null at once instead of probing the content again.
            if (typefaceCache.containsKey(font)) {
                return typefaceCache.get(font);
            }

            // Content is probed as a .ttf file first, then as .otf; the extension found also names
            // the file written in the app's files directory.
            String filename = font + ".ttf";
            boolean contentAvailable = nativeIsContentAvailable(filename);
            if (!contentAvailable) {
                filename = font + ".otf";
                contentAvailable = nativeIsContentAvailable(filename);
            }

            if (!contentAvailable) {
                typefaceCache.put(font, null);
                return null;
            }

            byte[] fontBytes = nativeLoadContent(filename);
            // Unavailable bytes return null without caching, so a later call probes and loads
            // again.
            if (fontBytes == null) {
                return null;
            }

            Typeface typeface;
            File file = null;
            try {
                file = new File(Core.getApp().getFilesDir(), filename);
                // An existing file in the files dir is reused as is. The font bytes are written
                // only on the first load. MODE_APPEND on a missing file creates it fresh. A failed
                // write leaves no file and caches nothing, so the next call tries again.
                if (!file.exists()) {
                    Core.logr(filename + " does not exist!");
                    try (FileOutputStream outputStream = Core.getApp().openFileOutput(filename, Context.MODE_APPEND)) {
                        outputStream.write(fontBytes);

                    } catch (IOException e) {
                        e.printStackTrace();
                        file.delete();
                        return null;
                    }
                }
            } catch (Exception e) {
                // Any other failure while locating or creating the file, such as getting the files
                // directory, returns null without caching.
                Core.logr("Unabled to load default font - " + filename);
                e.printStackTrace();
                return null;
            }
            // Only a typeface created from the file on disk reaches the cache; every earlier
            // failure path returns before this point.
            typeface = Typeface.createFromFile(file);
            typefaceCache.put(font, typeface);

            return typeface;
        }

        /**
         * Maps a font name, including any -Bold suffix, to its typeface, or to null when neither
         * .ttf nor .otf content exists for it.
         */
        private static HashMap<String, Typeface> typefaceCache = new HashMap<String, Typeface>();
    }

    /**
     * CASE_INSENSITIVE without UNICODE_CASE matches only ASCII letters, so a word is a run of a-z
     * in either case and any other character ends it: "o'NEIL" becomes "O'Neil".
     */
    private static Pattern CapitalizePattern = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE);

    /**
     * GL maximum texture size, -1 until getMaxTextureSize first queries it.
     */
    private static int maxTextureSize = -1;

    /**
     * Measures the box for text laid out at the given width with normal alignment and line spacing
     * 1. A width of 0 means unconstrained: ellipsis is skipped and the width becomes the
     * single-line desired width, rounded up. The height is the raw layout height including
     * padding, unlike the trimmed height used when rendering, and italic adds ceil(fontSize * 0.2)
     * to the width.
     */
    public static PointF calculateTextBoxSize(String finalString,
                                             String fontFamily,
                                             int width,
                                             boolean italic,
                                             boolean bold,
                                             int fontSize,
                                             int whiteSpace,
                                             float letterSpacing,
                                             int ellipsize,
                                             int caseStyle,
                                             float strokeWidth) {
        TextPaint textPaint = forceFixupFont(fontFamily, bold, italic, fontSize);
        SpannableStringBuilder attributedFinalString = getAttributedFinalString(finalString, fontSize, letterSpacing, ellipsize, width, caseStyle, textPaint);
        final int widthToUse = (width == 0) ? (int)Math.ceil(Layout.getDesiredWidth(attributedFinalString, textPaint)) : width;
        return getStaticLayoutBoxSize(attributedFinalString, textPaint, widthToUse);
    }

    /**
     * Upper-cases the first letter of each ASCII letter run and lower-cases the rest, using the
     * default locale: "hELLO wORLD" gives "Hello World". The replacement holds only letters, so
     * appendReplacement never meets a group reference or escape in it.
     */
    private static String capitalize(String s) {
        StringBuffer sb = new StringBuffer();
        Matcher m = CapitalizePattern.matcher(s);
        while (m.find())
            m.appendReplacement(sb, m.group(1).toUpperCase(Locale.getDefault()) + m.group(2).toLowerCase(Locale.getDefault()));

        return m.appendTail(sb).toString();
    }

    /**
     * Copies the bitmap's pixels row by row into an int array of bufferWidth * bufferHeight
     * colours, as getPixels returns them. It then recycles the bitmap, so the caller must not use
     * it afterwards. The dimensions must not exceed the bitmap's, or getPixels throws.
     */
    public static TextureData convertPixelsToRGBA(int bufferWidth, int bufferHeight, Bitmap bitmap, boolean multiColor, int numLines) {
        int[] pixels = new int[bufferWidth * bufferHeight];
        bitmap.getPixels(pixels, 0, bufferWidth, 0, 0, bufferWidth, bufferHeight);
        bitmap.recycle();

        TextureData textureData = new TextureData();
        textureData.width = bufferWidth;
        textureData.height = bufferHeight;
        textureData.lineCount = numLines;
        textureData.pixels = pixels;
        return textureData;
    }

    /**
     * Result of rendering: width * height packed colours in row-major order, plus the number of
     * text lines laid out.
     */
    private static class TextureData {
        int width;
        int height;
        int lineCount;
        int[] pixels;
    }

    /**
     * Unpacks TextOptions into the positional parameters of the implementation, while
     * ShadowOptions passes through whole. Both option objects must be non-null, and
     * gradient1DColors must be non-null because its length is read.
     */
    private static TextureData generateTextureRepresentation(final String finalString,
                                                            final int width,
                                                            final int height,
                                                            final TextOptions textOptions,
                                                            final ShadowOptions shadowOptions,
                                                            final int[] styledTextAttributeTypes,
                                                            final int[] styledTextAttributeFromIndex,
                                                            final int[] styledTextAttributeRangeLength,
                                                            final int[] styledTextAttributeColors,
                                                            final int[] gradient1DColors,
                                                            final int[] gradient1DRanges) {
        return generateTextureRepresentationImpl(finalString,
            textOptions.fontFamily,
            width,
            height,
            textOptions.multiColor,
            textOptions.italic,
            textOptions.bold,
            textOptions.fontSize,
            textOptions.whiteSpace,
            textOptions.ellipsize,
            textOptions.textAlign,
            textOptions.caseStyle,
            textOptions.red,
            textOptions.green,
            textOptions.blue,
            textOptions.alpha,
            shadowOptions,
            textOptions.letterSpacing,
            textOptions.lineSpacingMult,
            textOptions.strokeWidth,
            textOptions.strokeColorRed,
            textOptions.strokeColorGreen,
            textOptions.strokeColorBlue,
            textOptions.strokeColorAlpha,
            textOptions.strokeStyle,
            styledTextAttributeTypes,
            styledTextAttributeFromIndex,
            styledTextAttributeRangeLength,
            styledTextAttributeColors,
            gradient1DColors,
            gradient1DRanges);
    }

    /**
     * Writes an 18-byte TGA header followed by width * height * 4 bytes from bytes. The stream is
     * closed on success and on failure alike, so the caller hands over ownership of it. On failure
     * the stack trace is recorded with the crash reporter and false is returned.
     */
    public static boolean copyTextureToStream(final byte[] bytes, final int width, final int height, OutputStream stream) {
        try {
            // This writes an uncompressed, 1 frame, RGBA format targa file to the stream
            stream.write(0);
            stream.write(0);
            stream.write(2);                      // uncompressed true-color image type

            stream.write(0);                      // Color Map Specification
            stream.write(0);
            stream.write(0);
            stream.write(0);
            stream.write(0);

            stream.write(0);                      // X origin of image
            stream.write(0);
            stream.write(0);                      // Y origin of image
            stream.write(0);
            // Dimensions are stored little-endian in two bytes: width 300 writes 44 then 1, since
            // 1 * 256 + 44 = 300. Bits above the low 16 are not written.
            stream.write(width & 0xFF);           // width of image
            stream.write((width & 0xFF00) / 256);
            stream.write(height & 0xFF);          // height of image
            stream.write((height & 0xFF00) / 256);
            stream.write(32);                     // image pixel size
            stream.write(0);                      // image descriptor
            // bytes must hold at least width * height * 4 entries. Otherwise write throws, the
            // error is reported, the stream is closed and false is returned.
            stream.write(bytes, 0, width * height * 4); // the actual RGBA data

            stream.close();
            return true;

        } catch(Exception e) {
            e.printStackTrace();
            CrashReporter.instance().setCrashData(kCrashKeyPlatformText, Log.getStackTraceString(e));
            try { stream.close(); } catch (IOException ignored) { }
        }
        return false;
    }

    /**
     * Lays out and draws the text and returns TextureData, or null when the computed texture has
     * no area. The order is: style the string, size it, lay it out, pad for shadow, clamp to the
     * GL limit and lay it out again if the width changed. Fill, gradient, stroke and shadow passes
     * are then drawn in an order chosen by the stroke style.
     */
    private static TextureData generateTextureRepresentationImpl(final String finalStringRaw,
                                                                 final String fontFamily,
                                                                 final int width,
                                                                 final int height,
                                                                 final boolean multiColor,
                                                                 final boolean italic,
                                                                 final boolean bold,
                                                                 final int fontSize,
                                                                 final int whiteSpace,
                                                                 final int ellipsize,
                                                                 final int textAlign,
                                                                 int caseStyle,
                                                                 final float red,
                                                                 final float green,
                                                                 final float blue,
                                                                 final float alpha,
                                                                 final ShadowOptions shadowOptions,
                                                                 final float letterSpacing,
                                                                 final float lineSpacingMult,
                                                                 final float strokeWidth,
                                                                 final float strokeColorRed,
                                                                 final float strokeColorGreen,
                                                                 final float strokeColorBlue,
                                                                 final float strokeColorAlpha,
                                                                 final int strokeStyle,
                                                                 final int[] styledTextAttributeTypes,
                                                                 final int[] styledTextAttributeFromIndex,
                                                                 final int[] styledTextAttributeRangeLength,
                                                                 final int[] styledTextAttributeColors,
                                                                 final int[] gradient1DColors,
                                                                 final int[] gradient1DRanges) {

        // This one paint carries font, size and anti-aliasing into the string measurement and into
        // every later draw pass.
        TextPaint paint = forceFixupFont(fontFamily, bold, italic, fontSize);
        paint.setAntiAlias(true);
        paint.bgColor = Color.BLACK;

        SpannableStringBuilder styledText = getAttributedFinalString(finalStringRaw, fontSize, letterSpacing, ellipsize, width, caseStyle, paint);
        // Attribute indices are applied to the string after case change, letter spacing and
        // ellipsis, so they must fit its final length or setSpan throws.
        applyTextAttributes(styledText, styledTextAttributeTypes, styledTextAttributeFromIndex, styledTextAttributeRangeLength, styledTextAttributeColors);

        // The desired width is that of the whole text on one line. A positive width caps it so the
        // layout wraps: width 200 with a desired 350 gives 200, and a width of 0 or below gives
        // 350.
        int widthToMeasure = (int)Math.ceil(Layout.getDesiredWidth(styledText, 0, styledText.length(), paint));
        int widthToUse = (width > 0) ? Math.min(width, widthToMeasure) : widthToMeasure;

        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        // textAlign 1 maps to the opposite edge, 2 to the centre, and every other value to the
        // normal edge.
        switch (textAlign) {
            case 1: 
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;

            case 2: 
                alignment = Layout.Alignment.ALIGN_CENTER;
                break;
        }

        DynamicLayout layout;
        // Android P and later build through DynamicLayout.Builder with normal hyphenation; earlier
        // releases use the constructor with the same spacing multiplier and padding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            layout = new DynamicLayout(styledText, paint, widthToUse, alignment, lineSpacingMult, 0.0f, true);
        } else {
            layout = DynamicLayout.Builder
                .obtain(styledText, paint, widthToUse)
                .setAlignment(alignment)
                .setLineSpacing(0.0f, lineSpacingMult)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
                .setIncludePad(true)
                .build();
        }
        // getHeight trims the font's extra top and bottom padding from the layout height.
        int heightToUse = getHeight(layout);
        int finalTextureWidth;
        // A height of Integer.MAX_VALUE, zero or below means none was given, so the layout height
        // is used. A given height still never ends below the layout height: 40 requested with 56
        // laid out gives 56.
        int finalTextureHeight = (height == Integer.MAX_VALUE || height <= 0) ? heightToUse : height;

        finalTextureWidth = widthToUse;
        finalTextureHeight = (heightToUse > finalTextureHeight) ? heightToUse : finalTextureHeight;

        // Each axis grows by ceil(|offset| + 2 * blur): an offset of -3 with blur 4 adds 11
        // pixels.
        if (shadowOptions.shadowEnabled) {
            int shadowXAdd = (int)Math.ceil(getDimensionIncreaseByShadow(shadowOptions.shadowOffsetX, shadowOptions.shadowBlur));
            finalTextureWidth += shadowXAdd;

            int shadowYAdd = (int)Math.ceil(getDimensionIncreaseByShadow(shadowOptions.shadowOffsetY, shadowOptions.shadowBlur));
            finalTextureHeight += shadowYAdd;
        }

        int maxTextureSize = getMaxTextureSize();

        // Only the width is clamped to the GL limit; the height is not.
        if (finalTextureWidth > maxTextureSize) {
            finalTextureWidth = maxTextureSize;
        }
        // When shadow padding or clamping changed the width, the text is laid out again at the
        // texture width, so wrapping and alignment use the full texture.
        if (finalTextureWidth != widthToUse) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                layout = new DynamicLayout(styledText, paint, finalTextureWidth, alignment, lineSpacingMult, 0.0f, true);
            } else {
                layout = DynamicLayout.Builder
                    .obtain(styledText, paint, finalTextureWidth)
                    .setAlignment(alignment)
                    .setLineSpacing(0.0f, lineSpacingMult)
                    .setIncludePad(true)
                    .build();
            }
        }
        // Lines are counted on the final layout, after any rebuild at the new width.
        int numLines = layout.getLineCount();

        if (italic) {
            // Italic padding is added after layout, so it leaves an empty margin for slanted
            // glyphs instead of changing where lines wrap.
            finalTextureWidth += (int)Math.ceil(fontSize * ITALICS_EPSILON_MULTIPLIER);
        }

        // An empty string with no width and no shadow measures 0 wide and returns null here,
        // before any bitmap is made.
        if (finalTextureWidth <= 0 || finalTextureHeight <= 0) {
            return null;
        }

        final Bitmap bitmap = Bitmap.createBitmap(finalTextureWidth, finalTextureHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        bitmap.setPremultiplied(false);

        paint.setAntiAlias(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            paint.setSubpixelText(true);
        }
        paint.setStrokeJoin(Paint.Join.MITER);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The translation pads for shadow and stroke, then moves the text up by the font's top
        // minus ascent, so the padding trimmed by getHeight is not drawn: top -30 and ascent -26
        // move it up 4 pixels.
        PointF renderByOffset = _getRenderTextureTextOffset(alignment, italic, paint.getTextSize(), shadowOptions, strokeStyle, strokeWidth);
        renderByOffset.y += getYOffset(layout);
        canvas.translate(renderByOffset.x, renderByOffset.y);

        // The sign of strokeWidth picks the passes: 0 fills only, a negative width fills and
        // strokes, and a positive width strokes only. Gradients need a fill and a non-empty colour
        // array.
        boolean strokeEnabled = strokeWidth != 0;
        boolean fillEnabled = strokeWidth <= 0;
        boolean gradientsEnabled = (gradient1DColors.length > 0) && (strokeWidth <= 0);

        int intRed = (int)(red * 255.0f);
        int intGreen = (int)(green * 255.0f);
        int intBlue = (int)(blue * 255.0f);
        // The first pass draws solid glyphs at the requested alpha when filling or for an inner
        // stroke, and at zero alpha otherwise, so a positive-width middle or outer stroke gets no
        // fill. An inner stroke needs these glyph pixels to clip against.
        int col = Color.argb((int)(((fillEnabled || strokeStyle == StrokeStyle.STROKE_INNER) ? alpha : 0.0f) * 255.0f), intRed, intGreen, intBlue);
        paint.setColor(col);
        layout.draw(canvas);

        // fill before the stroke, unless the stroke is drawn outside
        if (fillEnabled) {
            if (gradientsEnabled) {
                // With no stroke, or with a middle or inner stroke, the gradient is drawn over the
                // solid fill now, and any stroke goes on top of it.
                if (!strokeEnabled || strokeStyle != StrokeStyle.STROKE_OUTER) {
                    renderGradientText(layout, paint, canvas, numLines, finalTextureWidth, gradient1DColors, gradient1DRanges);
                }

            } else if (!strokeEnabled || strokeStyle != StrokeStyle.STROKE_OUTER) {
                // This branch only sets the paint to the fill colour; the solid fill was already
                // drawn by the first pass.
                col = Color.argb((int)(255.0f * alpha), intRed, intGreen, intBlue);
                paint.setColor(col);
            }
        }

        if (strokeEnabled) {
            Paint.Style oldStyle = paint.getStyle();
            // Only style and transfer mode are restored after this pass; the stroke width, join,
            // cap and colour stay on the paint for the shadow pass.
            paint.setStyle(Paint.Style.STROKE);

            paint.setStrokeJoin(Paint.Join.ROUND);   // note: this may also need to be set with the corner effect
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeMiter(3.0f);
            // The absolute value is used because a negative width only signals that fill is drawn
            // too.
            paint.setStrokeWidth(Math.abs(strokeWidth));
            col = Color.argb((int)(strokeColorAlpha * 255.0f), (int)(strokeColorRed * 255.0f), (int)(strokeColorGreen * 255.0f), (int)(strokeColorBlue * 255.0f));
            paint.setColor(col);

            Xfermode oldMode = paint.getXfermode();  // drawing with a different transfer mode

            if (strokeStyle == StrokeStyle.STROKE_INNER) {
                // SRC_ATOP keeps only stroke pixels that land on existing glyph pixels, so an
                // inner stroke shows only inside the outline.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            }
            layout.draw(canvas);

            paint.setStyle(oldStyle);
            paint.setXfermode(oldMode);
        }

        // for an outer stroke the fill is drawn on top of the stroke
        if (fillEnabled) {
            // For an outer stroke the fill, gradient or solid, is drawn last, so it covers the
            // inner half of the stroke and only the outer half shows.
            if (gradientsEnabled && strokeEnabled && strokeStyle == StrokeStyle.STROKE_OUTER) {
                renderGradientText(layout, paint, canvas, numLines, finalTextureWidth, gradient1DColors, gradient1DRanges);

            } else if (!gradientsEnabled && strokeEnabled && strokeStyle == StrokeStyle.STROKE_OUTER) {
                col = Color.argb((int)(255.0f * alpha), intRed, intGreen, intBlue);
                paint.setColor(col);
                layout.draw(canvas);
            }
        }

        if (shadowOptions.shadowEnabled) {
            int shadowCol = Color.argb((int)(shadowOptions.shadowColorAlpha * 255.0f), (int)(shadowOptions.shadowColorRed * 255.0f), (int)(shadowOptions.shadowColorGreen * 255.0f), (int)(shadowOptions.shadowColorBlue * 255.0f));

            // DST_OVER puts this pass behind everything already drawn, so the black glyph pixels
            // appear only where the texture is still transparent, and the shadow layer shows
            // around the text. FILL_AND_STROKE keeps any stroke width left from the stroke pass,
            // so the shadow follows the stroked outline.
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // The Y offset is negated because canvas Y grows downward, so a positive shadowOffsetY
            // casts the shadow upward.
            paint.setShadowLayer(shadowOptions.shadowBlur, shadowOptions.shadowOffsetX, -1.0f * (shadowOptions.shadowOffsetY), shadowCol);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

            layout.draw(canvas);
            // The shadow layer is cleared so the paint carries no shadow once this pass is done.
            paint.setShadowLayer(0, 0, 0, 0);
        }

        return convertPixelsToRGBA(finalTextureWidth, finalTextureHeight, bitmap, multiColor, numLines);
    }

    /**
     * Builds a fresh paint for the font. A custom family is looked up as "Family" or
     * "Family-Bold", and when the family is empty or cannot be loaded the DroidSans regular or
     * bold file is used. Italic asks Typeface.create for the italic style of that face. fontFamily
     * must be non-null, and the text size is in pixels.
     */
    private static TextPaint forceFixupFont(String fontFamily, boolean bold, boolean italic, int fontSize) {
        TextPaint textPaint = new TextPaint(kPaintFlags);
        Typeface typeface = null;
        if (!fontFamily.isEmpty()) {
            typeface = LazyFontInitialization.getCustomFont(bold ? fontFamily + "-Bold" : fontFamily);
        }
        if (typeface == null) {
            typeface = bold ? LazyFontInitialization.boldFont : LazyFontInitialization.font;
        }
        if (italic) {
            typeface = Typeface.create(typeface, Typeface.ITALIC);
            textPaint.setTypeface(typeface);
        } else {
            textPaint.setTypeface(typeface);
        }
        textPaint.setTextSize(fontSize);
        return textPaint;
    }

    /**
     * Draws the layout once with a vertical linear gradient from the top of the first line to the
     * bottom of the last, along the texture's centre column. Each range is a percent turned into a
     * stop from 0 to 1. Each stop takes three opaque RGB values from gradient1DColors, so that
     * array needs three entries per range: ranges {0, 100} with colours {255,0,0, 0,0,255} give
     * red at the top fading to blue at the bottom. LinearGradient needs at least two stops, and
     * CLAMP keeps the end colours beyond them.
     */
    private static void renderGradientText(DynamicLayout layout, TextPaint paint, Canvas canvas, int numLines, int finalTextureWidth, final int[] gradient1DColors, final int[] gradient1DRanges) {
        float[] stops = new float[gradient1DRanges.length];
        int[] stopCols = new int[gradient1DRanges.length];
        for (int i = 0; i < gradient1DRanges.length; ++i) {
            stops[i] = gradient1DRanges[i]/100.0f;
            int idx = i*3;
            stopCols[i] = Color.argb(255, gradient1DColors[idx+0], gradient1DColors[idx+1], gradient1DColors[idx+2]);
        }
        Rect boundsRect = new Rect();
        layout.getLineBounds(0, boundsRect);
        int minBounds = boundsRect.top;
        layout.getLineBounds(numLines - 1, boundsRect);
        int maxBounds = boundsRect.bottom;
        int centerX = finalTextureWidth / 2;
        Shader shader = new LinearGradient(centerX, minBounds, centerX, maxBounds, stopCols, stops, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        layout.draw(canvas);
        // The shader is cleared after drawing so the stroke and shadow passes use the plain paint
        // colour.
        paint.setShader(null);
    }

    /**
     * Extra pixels one axis needs for a shadow: the offset in either direction plus blur on both
     * sides, so offset 5 with blur 2 gives 9.
     */
    private static float getDimensionIncreaseByShadow(float offset, float blur) {
        return Math.abs(offset) + (2 * blur);
    }

    /**
     * Where the text sits inside its container box. It moves right by the blur, further right by a
     * negative X offset so a leftward shadow fits, and down by a positive Y offset. Middle and
     * outer strokes move it by half the stroke, to the left for opposite alignment. Unlike the
     * render offset, the shadow part does not depend on alignment.
     */
    private static PointF _getContainerTextOffset(Layout.Alignment alignment, boolean italic, float fontSize, ShadowOptions shadowOptions, int strokeStyle, float strokeWidth) {
        PointF offset = new PointF(0.0f, 0.0f);
        if (shadowOptions.shadowEnabled) {
            offset.x += shadowOptions.shadowBlur;

            if (shadowOptions.shadowOffsetX < 0.0f) {
                offset.x += -1.0f * shadowOptions.shadowOffsetX;
            }

            if (shadowOptions.shadowOffsetY > 0.0f) {
                offset.y += shadowOptions.shadowOffsetY;
            }
        }
        if (strokeStyle == StrokeStyle.STROKE_MIDDLE || strokeStyle == StrokeStyle.STROKE_OUTER) {
            float absStrokeWidth = 0.5f * Math.abs(strokeWidth);
            offset.x += (alignment == Layout.Alignment.ALIGN_OPPOSITE) ? -1 * absStrokeWidth : absStrokeWidth;
        }
        return offset;
    }

    /**
     * Offset at which the text is drawn into the texture, chosen per alignment so the shadow fits
     * on the side it falls. Normal alignment moves right by the blur plus any leftward X offset,
     * centre moves left by half the X offset, and opposite moves left by the blur plus any
     * rightward X offset. Normal alignment with blur 4, X offset -3 and an outer stroke of 6 gives
     * x = 4 + 3 + 3 = 10.
     */
    private static PointF _getRenderTextureTextOffset(Layout.Alignment alignment, boolean italic, float fontSize, ShadowOptions shadowOptions, int strokeStyle, float strokeWidth) {
        PointF offset = new PointF(0.0f, 0.0f);
        if (shadowOptions.shadowEnabled) {
            switch (alignment) {
                case ALIGN_NORMAL:
                    offset.x += shadowOptions.shadowBlur;
                    if (shadowOptions.shadowOffsetX < 0.0f) {
                        offset.x += -1.0f * shadowOptions.shadowOffsetX;
                    }
                    break;

                case ALIGN_CENTER:
                    offset.x -= (shadowOptions.shadowOffsetX / 2.0f);
                    break;

                case ALIGN_OPPOSITE:
                    offset.x -= shadowOptions.shadowBlur;
                    if (shadowOptions.shadowOffsetX > 0.0f) {
                        offset.x -= shadowOptions.shadowOffsetX;
                    }
                    break;
            }

            if (shadowOptions.shadowOffsetY > 0.0f) {
                offset.y += shadowOptions.shadowOffsetY;
            }
        }
        if (strokeStyle == StrokeStyle.STROKE_MIDDLE || strokeStyle == StrokeStyle.STROKE_OUTER) {
            float absStrokeWidth = 0.5f * Math.abs(strokeWidth);
            offset.x += (alignment == Layout.Alignment.ALIGN_OPPOSITE) ? -1 * absStrokeWidth : absStrokeWidth;
        }
        return offset;
    }

    /**
     * Measured box for text in a container: its size, where the text starts in it, the number of
     * lines and the number of characters after the last line found. A fresh instance is all zeros,
     * and that is what a zero width yields.
     */
    private static class BoxLayoutData {
        PointF size = new PointF(0.0f, 0.0f);
        PointF textOffset = new PointF(0.0f, 0.0f);
        int lineCount;
        int numCharsCutOff;
    }

    /**
     * Layout height without the font's extra padding: top minus ascent is zero or negative, and
     * bottom minus descent is zero or positive. A layout of 70 with top - ascent = -4 and bottom -
     * descent = 3 gives 70 - 4 - 3 = 63.
     */
    private static int getHeight(Layout layout) {
        int heightToUse = layout.getHeight();

        Paint.FontMetricsInt metrics = layout.getPaint().getFontMetricsInt();
        heightToUse += (metrics.top - metrics.ascent);
        heightToUse -= (metrics.bottom - metrics.descent);
        return heightToUse;
    }

    /**
     * Lays out the styled string at the smaller of the given width and its single-line width, then
     * fills a BoxLayoutData. A width of zero or less returns an all-zero box, and a negative one
     * also records a breadcrumb with the text and both widths.
     */
    private static BoxLayoutData getStaticBoxLayoutData(SpannableStringBuilder finalString, float lineSpacingMult, TextPaint textPaint, int textAlign, int width, ShadowOptions shadowOptions, int strokeStyle, float strokeWidth) {
        int widthToMeasure = (int)Math.ceil(Layout.getDesiredWidth(finalString, 0, finalString.length(), textPaint));
        int widthToUse = Math.min(width, widthToMeasure);

        if (widthToUse <= 0) {
            if (widthToUse < 0) {
                Core.addSentryBreadcrumb("WidthToUse less than zero for '" + finalString.toString() + "' desiredWidth:" + widthToMeasure + " and width: " + width);
            }
            return new BoxLayoutData();
        }

        Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
        switch (textAlign) {
            case 1:
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;

            case 2:
                alignment = Layout.Alignment.ALIGN_CENTER;
                break;
        }

        StaticLayout finalLayout;
        // Below Android M the StaticLayout constructor is used; from M on the builder is used,
        // with the same spacing and padding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finalLayout = new StaticLayout(finalString, textPaint, widthToUse, alignment, lineSpacingMult, 0.0f, true);
        } else {
            finalLayout = StaticLayout.Builder
                .obtain(finalString, 0, finalString.length(), textPaint, widthToUse)
                .setAlignment(alignment)
                .setLineSpacing(0.0f, lineSpacingMult)
                .setIncludePad(true)
                .build();
        }

        BoxLayoutData data = new BoxLayoutData();

        int layoutHeight = getHeight(finalLayout);
        data.size = new PointF(finalLayout.getWidth(), layoutHeight);
        data.lineCount = finalLayout.getLineCount();
        // The line at the vertical position of the trimmed height is looked up, and numCharsCutOff
        // counts the characters after its end.
        int lastLineFits = finalLayout.getLineEnd(finalLayout.getLineForVertical(layoutHeight));
        data.numCharsCutOff = finalString.length() - lastLineFits;
        data.textOffset = _getContainerTextOffset(alignment, textPaint.getTypeface().isItalic(), textPaint.getTextSize(), shadowOptions, strokeStyle, strokeWidth);

        // Middle and outer strokes widen the box by the whole stroke width, half on each side;
        // inner strokes stay within the glyphs.
        if (strokeStyle != StrokeStyle.STROKE_INNER) {
            data.size.x += Math.abs(strokeWidth);
        }

        // Italic is read from the paint's typeface, which forceFixupFont made italic, and it adds
        // ceil(textSize * 0.2).
        if (textPaint.getTypeface().isItalic()) {
            float epsilonAdd = (float)Math.ceil(textPaint.getTextSize() * ITALICS_EPSILON_MULTIPLIER);
            data.size.x += epsilonAdd;
        }

        return data;
    }

    /**
     * Box of a StaticLayout at the given width with normal alignment and single line spacing. The
     * width is the layout width plus the italic margin, and the height is the untrimmed layout
     * height.
     */
    private static PointF getStaticLayoutBoxSize(SpannableStringBuilder finalString, TextPaint textPaint, int widthToUse) {
        StaticLayout finalLayout;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finalLayout = new StaticLayout(finalString, textPaint, widthToUse, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        } else {
            finalLayout = StaticLayout.Builder
                .obtain(finalString, 0, finalString.length(), textPaint, widthToUse)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0.0f, 1.0f)
                .setIncludePad(true)
                .build();
        }
        float widthAdd = 0.0f;
        if (textPaint.getTypeface().isItalic()) {
            widthAdd = (float)Math.ceil(textPaint.getTextSize() * ITALICS_EPSILON_MULTIPLIER);
        }
        return new PointF(finalLayout.getWidth() + widthAdd, finalLayout.getHeight());
    }

    /**
     * Container measurement with the full set of options. A width of 0 turns off ellipsis and uses
     * the single-line desired width. Otherwise the given width both caps the layout and is the
     * width the text is ellipsized to.
     */
    public static BoxLayoutData getSuggestedBoxLayoutData(String finalString, String fontFamily, int textAlign, int width, boolean italic, boolean bold, int fontSize, int whiteSpace, float letterSpacing, float lineSpacingMult, int ellipsize, int caseStyle, int strokeStyle, float strokeWidth, ShadowOptions shadowOptions) {
        TextPaint textPaint = forceFixupFont(fontFamily, bold, italic, fontSize);
        SpannableStringBuilder attributedFinalString = getAttributedFinalString(finalString, fontSize, letterSpacing, ellipsize, width, caseStyle, textPaint);
        final int widthToUse = (width == 0) ? (int)Math.ceil(Layout.getDesiredWidth(attributedFinalString, textPaint)) : width;
        return getStaticBoxLayoutData(attributedFinalString, lineSpacingMult, textPaint, textAlign, widthToUse, shadowOptions, strokeStyle, strokeWidth);
    }

    /**
     * Cached in a static field shared by every render. The first call needs a current GL context
     * on its thread, since the value comes from glGetIntegerv.
     */
    private static int getMaxTextureSize() {
        if (maxTextureSize == -1) {
            // queried once from GL and cached
            int[] res = new int[1];
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, res, 0);
            maxTextureSize=res[0];
        }
        return maxTextureSize;
    }

    private static SpannableStringBuilder addSpacing(String finalString, float letterSpacing, TextPaint textPaint, int fontSize) {
        if (letterSpacing <= LETTER_SPACING_THRESHOLD) {
            return new SpannableStringBuilder(finalString);
        }
        // scale factor converting the letter spacing to match iOS, linear in the font size
        float scaleFactor = LETTER_SPACING_ANDR_TO_IOS_SLOPE * ((float)fontSize) + LETTER_SPACING_ANDR_TO_IOS_INTERCEPT;
        // The scale factor is a line through (22, 0.18) and (64, 0.06). For fontSize 22:
        // -0.002857143 * 22 + 0.24285716 = 0.18. Above size 64 it is held at 0.06, before the line
        // would fall below zero at about size 85.
        if (fontSize > LETTER_SPACING_ANDR_TO_IOS_LARGE_FONT_SIZE) {
            scaleFactor = LETTER_SPACING_ANDR_TO_IOS_LARGE_SCALE_FACTOR;
        }
        if (scaleFactor < 0) {
            return new SpannableStringBuilder(finalString);
        }
        // construct the string with a non-breaking space after each character besides the last one,
        // then set a ScaleXSpan on every inserted space.
        final String DUMMY_SPACE = "\u00A0";
        StringBuilder renderedString = new StringBuilder();
        // A non-breaking space is inserted between characters so the layout cannot wrap between
        // the letters of a word. A character outside the BMP (a surrogate pair) stays whole. The
        // result has 2n - 1 characters for an n-character string, and an empty string stays empty.
        for (int i=0; i<finalString.length(); ) {
            final int codePoint = finalString.codePointAt(i);
            renderedString.appendCodePoint(codePoint);
            if ((i += Character.charCount(codePoint)) < finalString.length()) {
                renderedString.append(DUMMY_SPACE);
            }
        }
        final SpannableStringBuilder result = new SpannableStringBuilder(renderedString.toString());

        // insert the adjusted spaces
        if (renderedString.length() > 0) {
            final int renderedLength = renderedString.length();
            // Each inserted space follows one original character. For "abc" the result is "a_b_c"
            // with spans on 1 and 3. A letterSpacing of 2 at size 22 scales each space to
            // 2 * 0.18 = 0.36 of its normal width.
            for (int i=renderedString.offsetByCodePoints(0, 1); i<renderedLength; i=renderedString.offsetByCodePoints(i, 2)) {
                // Stepping by code points keeps each span on a space even when a surrogate pair
                // sits between them: for a, an emoji outside the BMP, then b, the spaces land at 1
                // and 4, with the emoji's two chars at 2 and 3.
                result.setSpan(new ScaleXSpan(letterSpacing * scaleFactor), i, i+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }

    /**
     * Make the spannable string contain the correct custom font needed to display custom emoji.
     *
     * @param spanStr the spannable string to modify
     */
    static void fixCustomEmojiFont(SpannableStringBuilder spanStr) {
        // Characters in Supplementary Private Use Area-A lie outside the BMP, so each takes a
        // surrogate pair: the span covers both chars and the index skips the second. The loop
        // stops one char short of the end, since no pair can start at the last char.
        for (int i = 0; i < spanStr.length() - 1; ++i) {
            if (Character.UnicodeBlock.of(spanStr.toString().codePointAt(i)) == Character.UnicodeBlock.SUPPLEMENTARY_PRIVATE_USE_AREA_A) {
                spanStr.setSpan(new CustomTypefaceSpan(LazyFontInitialization.getCustomEmojiFont()), i, i+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ++i;
            }
        }
    }

    /**
     * Turns the raw text into the string that is measured and drawn, in a fixed order: case
     * change, newlines to spaces when ellipsizing, letter spacing, ellipsis to the pixel width,
     * then emoji font spans. Ellipsis comes after spacing so its measurement includes the inserted
     * spaces. Emoji spans come last so they attach to the final indices.
     */
    private static SpannableStringBuilder getAttributedFinalString(final String finalStringRaw, int fontSize, float letterSpacing, int ellipsize, int width, int caseStyle, TextPaint textPaint) {
        String finalString;
        switch (caseStyle) {
            case CaseStyle.CASE_UPPERCASE:
            {
                // Upper and lower case use Core's current locale, while capitalize uses the JVM
                // default locale.
                finalString = finalStringRaw.toUpperCase(Core.getCurrentLocale());
            } break;

            case CaseStyle.CASE_LOWERCASE:
            {
                finalString = finalStringRaw.toLowerCase(Core.getCurrentLocale());
            } break;

            case CaseStyle.CASE_CAPITALIZE:
            {
                // string length is not changed here so no need to modify styledText indices
                finalString = capitalize(finalStringRaw);
            } break;

            case CaseStyle.CASE_NONE:
            default:
                finalString = finalStringRaw;
                break;
        }

        boolean applyEllipsize = (ellipsize != EllipsizeMode.ELLIPSIZE_NONE) && (width != 0);
        if (applyEllipsize) {
            // new lines become spaces so the text is truncated as a single line
            finalString = finalString.replace('\n', ' ');
        }

        SpannableStringBuilder attributedFinalString = addSpacing(finalString, letterSpacing, textPaint, fontSize);

        if (applyEllipsize) {
            TextUtils.TruncateAt ellipsizeMode;
            switch (ellipsize) {
                case EllipsizeMode.ELLIPSIZE_START:
                    ellipsizeMode = TextUtils.TruncateAt.START;
                    break;

                case EllipsizeMode.ELLIPSIZE_MIDDLE:
                    ellipsizeMode = TextUtils.TruncateAt.MIDDLE;
                    break;

                case EllipsizeMode.ELLIPSIZE_END:
                default:
                    ellipsizeMode = TextUtils.TruncateAt.END;
                    break;
            }
            // TextUtils.ellipsize fits the spaced text into width pixels on one line. The result
            // is copied into a new builder so that later spans can be set on it.
            CharSequence charSeq = TextUtils.ellipsize(attributedFinalString, textPaint, width, ellipsizeMode);
            attributedFinalString = new SpannableStringBuilder(charSeq);
        }

        fixCustomEmojiFont(attributedFinalString);

        return attributedFinalString;
    }

    /**
     * Applies the caller's style ranges as spans. The arrays are parallel, with entry i covering
     * rangeLength[i] characters from fromIndex[i]. The colour array is read at index i only for
     * the two colour types, as a packed ARGB int. Unknown types are skipped, and ranges outside
     * the text make setSpan throw.
     */
    private static void applyTextAttributes(SpannableStringBuilder styledText,
                                            final int[] styledTextAttributeTypes,
                                            final int[] styledTextAttributeFromIndex,
                                            final int[] styledTextAttributeRangeLength,
                                            final int[] styledTextAttributeColors) {
        for (int i = 0; i < styledTextAttributeTypes.length; i++) {
            final int set_style = styledTextAttributeTypes[i];
            switch (set_style) {
                case TextAttributeType.TEXTATTR_BACKGROUND_COLOR:
                    styledText.setSpan(new BackgroundColorSpan(styledTextAttributeColors[i]), styledTextAttributeFromIndex[i], styledTextAttributeFromIndex[i]+styledTextAttributeRangeLength[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;

                case TextAttributeType.TEXTATTR_COLOR:
                    styledText.setSpan(new ForegroundColorSpan(styledTextAttributeColors[i]), styledTextAttributeFromIndex[i], styledTextAttributeFromIndex[i]+styledTextAttributeRangeLength[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;

                case TextAttributeType.TEXTATTR_BOLD:
                    styledText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), styledTextAttributeFromIndex[i], styledTextAttributeFromIndex[i]+styledTextAttributeRangeLength[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;

                case TextAttributeType.TEXTATTR_ITALICS:
                    styledText.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), styledTextAttributeFromIndex[i], styledTextAttributeFromIndex[i]+styledTextAttributeRangeLength[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;

                case TextAttributeType.TEXTATTR_UNDERLINED:
                    styledText.setSpan(new UnderlineSpan(), styledTextAttributeFromIndex[i], styledTextAttributeFromIndex[i]+styledTextAttributeRangeLength[i], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
            }
        }
    }

    /**
     * Single-line width of the text. Passing width 0 switches off ellipsis, so the result is the
     * desired width rounded up plus any italic margin, truncated to int.
     */
    private static int getStringWidth(String finalString, String fontFamily, boolean italic, boolean bold, int fontSize, boolean shouldWrap, float letterSpacing, int ellipsize, int caseStyle, float strokeWidth) {

        TextPaint textPaint = forceFixupFont(fontFamily, bold, italic, fontSize);
        SpannableStringBuilder attributedFinalString = getAttributedFinalString(finalString, fontSize, letterSpacing, ellipsize, 0, caseStyle, textPaint);
        final int widthToUse = (int)Math.ceil(Layout.getDesiredWidth(attributedFinalString, textPaint));
        return (int) getStaticLayoutBoxSize(attributedFinalString, textPaint, widthToUse).x;
    }

    /**
     * Loads a custom font into the cache ahead of use, with the same -Bold naming as
     * forceFixupFont; the typeface itself is discarded.
     */
    private static void loadFontIfNeeded(String fontFamily, boolean bold) {
        if (!fontFamily.isEmpty()) {
            LazyFontInitialization.getCustomFont(bold ? fontFamily + "-Bold" : fontFamily);
        }
    }

    /**
     * Vertical shift that drops the padding above the ascent: top minus ascent, which is zero or
     * negative.
     */
    private static int getYOffset(Layout layout) {
        Paint.FontMetricsInt metrics = layout.getPaint().getFontMetricsInt();
        int diff_top = metrics.top - metrics.ascent;
        return diff_top;
    }

    /**
     * Content access supplied by native code. getCustomFont asks nativeIsContentAvailable about a
     * file name and, when it returns true, reads the bytes with nativeLoadContent, which may
     * return null.
     */
    private static native byte[] nativeLoadContent(String path);
    private static native boolean nativeIsContentAvailable(String path);
};
