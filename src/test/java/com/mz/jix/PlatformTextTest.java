/*
 * Checks PlatformText's text rendering: texture generation, string measuring, box layout, font
 * loading and TGA export. Most calls go through call(), which finds a PlatformText method by name
 * reflectively, and draw() wraps generateTextureRepresentation's result in Tex, which reads the
 * width, height, line count and ARGB pixels the engine reads. Tests compare pixel colours, using
 * options() for the red fill and blue stroke, and compare widths from getStringWidth. The setup
 * fixes the texture size limit and empties the font caches, so results and the engine calls for
 * fonts do not depend on earlier tests.
 */
package com.mz.jix;

import android.graphics.PointF;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ScaleXSpan;

import com.mz.jix.launcher.AppTestRunner;
import com.mz.jix.launcher.Start;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class PlatformTextTest
{
	/**
	 * Opaque ARGB colours; pixels are compared for exact equality with them, so only fully covered
	 * pixels of that colour match.
	 */
	private static final int kRed = 0xFFFF0000;
	private static final int kGreen = 0xFF00FF00;
	private static final int kBlue = 0xFF0000FF;
	/**
	 * Passed where a styled range, a gradient or its stops are not wanted.
	 */
	private static final int[] kNone = new int[0];

	/**
	 * Without emptying the caches, typefaces loaded by an earlier test would skip the
	 * nativeIsContentAvailable and nativeLoadContent calls the font test expects.
	 */
	@Before
	public void startAppWithDeviceTextureLimitAndEmptyFontCache() throws Exception {
		// The host has no GL context: glGetIntegerv leaves GL_MAX_TEXTURE_SIZE at 0.
		field(PlatformText.class, "maxTextureSize").setInt(null, 4096);
		((Map<?, ?>) field(PlatformText.LazyFontInitialization.class, "typefaceCache").get(null)).clear();
		field(PlatformText.LazyFontInitialization.class, "customEmojiFont").set(null, null);
		Start.launch(Start.launchIntent());
	}

	@Test
	public void textureHoldsTheColourWhereTheGlyphsAreAndIsTransparentElsewhere() throws Exception {
		Tex t = draw("Hi", 0, options(), noShadow());

		assertEquals(1, t.lineCount);
		// The texture is exactly as wide as getStringWidth measures the same text at the same
		// size.
		assertEquals(width("Hi", "", 32, 0, 0), t.width);
		assertTrue(t.height >= 32 && t.height < 64);
		assertEquals(t.width * t.height, t.px.length);
		assertTrue(t.has(0, t.width, kRed));
		assertEquals(0, t.px[0]);
		assertEquals(0, t.px[t.px.length - 1]);
		// Every pixel is either fully transparent or has no green or blue, so no stroke or shadow
		// colour appears with the default options.
		for (int p : t.px) {
			assertTrue(Integer.toHexString(p), (p >>> 24) == 0 || (p & 0xFFFF) == 0);
		}
	}

	@Test
	public void strokeWidthSignSelectsFillOnlyFillAndStrokeOrStrokeOnly() throws Exception {
		PlatformText.TextOptions o = options();
		o.fontSize = 64;
		Tex fill = draw("Hi", 0, o, noShadow());
		// Traced across the three draws: 0 gives fill only (red, no blue), -2 gives fill and
		// stroke (red and blue), 2 gives stroke only (blue, no red).
		o.strokeWidth = -2;
		Tex both = draw("Hi", 0, o, noShadow());
		o.strokeWidth = 2;
		Tex stroke = draw("Hi", 0, o, noShadow());

		assertTrue(fill.has(0, fill.width, kRed) && !fill.has(0, fill.width, kBlue));
		assertTrue(both.has(0, both.width, kRed) && both.has(0, both.width, kBlue));
		assertTrue(stroke.has(0, stroke.width, kBlue) && !stroke.has(0, stroke.width, kRed));
	}

	@Test
	public void shadowGrowsTheTextureByOffsetPlusTwiceTheBlurInItsColour() throws Exception {
		Tex plain = draw("Hi", 0, options(), noShadow());
		// Shadow offset (3, -2), colour (0, 1, 0) at alpha 1, blur 4.
		Tex shadowed = draw("Hi", 0, options(),
			new PlatformText.ShadowOptions(true, 3, -2, 0, 1, 0, 1, 4));

		// Each axis grows by its offset's size plus twice the blur: width by 3 + 2 * 4 = 11,
		// height by 2 + 8 = 10.
		assertEquals(plain.width + 3 + 8, shadowed.width);
		assertEquals(plain.height + 2 + 8, shadowed.height);
		boolean green = false;
		for (int p : shadowed.px) {
			// Counts as green any visible pixel whose green channel exceeds its red, which the red
			// text cannot give.
			green |= (p >>> 24) != 0 && ((p >> 8) & 0xFF) > ((p >> 16) & 0xFF);
		}
		assertTrue(green);

		// Where only the shadow is (no red), a shadow colour of alpha 0.5 is half as opaque.
		Tex halfShadowed = draw("Hi", 0, options(),
			new PlatformText.ShadowOptions(true, 3, -2, 0, 1, 0, 0.5f, 4));
		int full = 0, half = 0;
		for (int p : shadowed.px) {
			// Highest alpha among pixels with no red, that is pixels the shadow covers and the
			// text does not.
			full = ((p >> 16) & 0xFF) == 0 ? Math.max(full, p >>> 24) : full;
		}
		for (int p : halfShadowed.px) {
			half = ((p >> 16) & 0xFF) == 0 ? Math.max(half, p >>> 24) : half;
		}
		// The half shadow must be visible yet under three quarters of the full one; with a full
		// alpha of 255 that means below 191.
		assertTrue(full + " " + half, half > 0 && half < full * 3 / 4);
	}

	@Test
	public void gradientRunsFromItsFirstColourAtTheTopToItsLastAtTheBottom() throws Exception {
		PlatformText.TextOptions o = options();
		o.fontSize = 64;
		// Two RGB colours, red then blue, at gradient stops 0 and 100.
		Tex t = draw("H", 0, o, noShadow(), kNone, new int[] { 255, 0, 0, 0, 0, 255 }, new int[] { 0, 100 });

		int top = -1, bottom = -1;
		// The scan goes row by row, so the first fully opaque pixel lies nearest the top and the
		// last nearest the bottom.
		for (int i = 0; i < t.px.length; i++) {
			if ((t.px[i] >>> 24) == 0xFF) {
				bottom = t.px[i];
				top = (top == -1) ? t.px[i] : top;
			}
		}
		assertTrue(Integer.toHexString(top), ((top >> 16) & 0xFF) > (top & 0xFF));
		assertTrue(Integer.toHexString(bottom), (bottom & 0xFF) > ((bottom >> 16) & 0xFF));
	}

	@Test
	public void styledColourRangeColoursOnlyItsCharacters() throws Exception {
		// One colour range from character 0, one character long, in green; the second H keeps the
		// red fill.
		Tex t = draw("HH", 0, options(), noShadow(), new int[] { 0, 1, kGreen }, kNone, kNone);

		// Splits at half the width, since the two identical glyphs take equal halves.
		int half = t.width / 2;
		assertTrue(t.has(0, half, kGreen) && !t.has(0, half, kRed));
		assertTrue(t.has(half, t.width, kRed) && !t.has(half, t.width, kGreen));
	}

	@Test
	public void alignmentPlacesAShortLineLeftOrRight() throws Exception {
		PlatformText.TextOptions o = options();
		Tex left = draw("I\nIIIIII", 0, o, noShadow());
		o.textAlign = 1;
		Tex right = draw("I\nIIIIII", 0, o, noShadow());

		assertEquals(2, right.lineCount);
		// Both read the top half, where the short line "I" is: left-aligned its ink ends before
		// the middle, right-aligned it starts after.
		int leftEnd = left.inkMaxX(0, left.height / 2), rightStart = right.inkMinX(0, right.height / 2);
		assertTrue(leftEnd >= 0 && leftEnd < left.width / 2);
		assertTrue(rightStart > right.width / 2 && rightStart < right.width);
	}

	@Test
	public void caseStylesChangeTheMeasuredTextAndEllipsisKeepsALongTextOnOneLine() throws Exception {
		int none = width("hello world", "", 32, 0, 0);
		// Against caseStyle 0, style 3 widens "hello world", style 1 widens it more, and style 2
		// on "HELLO WORLD" measures the same as the lowercase text with no style.
		assertTrue(width("hello world", "", 32, 0, 3) > none);
		assertTrue(width("hello world", "", 32, 0, 1) > width("hello world", "", 32, 0, 3));
		assertEquals(none, width("HELLO WORLD", "", 32, 0, 2));

		PlatformText.TextOptions o = options();
		// With ellipsize 3 and a width of 150 the two lines become one line whose texture stays
		// within 150.
		o.ellipsize = 3;
		Tex t = draw("The quick brown fox\njumps over the lazy dog", 150, o, noShadow());
		assertEquals(1, t.lineCount);
		assertTrue(t.width > 100 && t.width <= 150);
	}

	@Test
	public void letterSpacingWidensTheStringAndKeepsACharacterOutsideTheBmpWhole() throws Exception {
		assertTrue(width("hello", "", 22, 2, 0) > width("hello", "", 22, 0, 0));

		// A character outside the BMP (here a custom emoji) stays one piece between the spaces.
		SpannableStringBuilder spaced = (SpannableStringBuilder) call("getAttributedFinalString",
			"a\uDB80\uDC00b", 22, 2f, 0, 0, 0, new TextPaint());
		// A no-break space goes between neighbouring characters, but none between the two chars of
		// the pair at indices 2 and 3.
		assertEquals("a\u00A0\uDB80\uDC00\u00A0b", spaced.toString());
		ScaleXSpan[] spaces = spaced.getSpans(0, spaced.length(), ScaleXSpan.class);
		// The scaling spans start at the two inserted spaces, indices 1 and 4, and the one
		// typeface span starts at the pair.
		assertEquals(Arrays.asList(1, 4), Arrays.asList(spaced.getSpanStart(spaces[0]), spaced.getSpanStart(spaces[1])));
		CustomTypefaceSpan[] emoji = spaced.getSpans(0, spaced.length(), CustomTypefaceSpan.class);
		assertEquals(1, emoji.length);
		assertEquals(2, spaced.getSpanStart(emoji[0]));
	}

	@Test
	public void boxSizeAndLayoutDataWrapToTheWidthAndCountTheStroke() throws Exception {
		String text = "one two three four five six";
		// With a wrap width of 100 the box comes out at 104 and the text is offset by 2, which is
		// the stroke width of 4 and half of it.
		Object data = PlatformText.getSuggestedBoxLayoutData(text, "", 0, 100, false, false, 20, 0, 0, 1, 0, 0,
			1, 4, noShadow());
		assertTrue(field(data.getClass(), "lineCount").getInt(data) > 1);
		assertEquals(0, field(data.getClass(), "numCharsCutOff").getInt(data));
		assertEquals(104f, ((PointF) field(data.getClass(), "size").get(data)).x, 0f);
		assertEquals(2f, ((PointF) field(data.getClass(), "textOffset").get(data)).x, 0f);

		// A width of 0 means no wrapping: the box is as wide as the measured string, while
		// wrapping at 100 fills exactly 100 and adds height.
		PointF wrapped = PlatformText.calculateTextBoxSize(text, "", 100, false, false, 20, 0, 0, 0, 0, 0);
		PointF natural = PlatformText.calculateTextBoxSize(text, "", 0, false, false, 20, 0, 0, 0, 0, 0);
		assertEquals(100f, wrapped.x, 0f);
		assertEquals((float) width(text, "", 20, 0, 0), natural.x, 0f);
		assertTrue(wrapped.y > natural.y);
	}

	@Test
	public void customFontComesFromTheEngineContentAndAMissingOneFallsBackToDroidSans() throws Exception {
		EngineLog engine = new EngineLog();
		// The first use of a family asks the engine whether its .ttf is in the content and loads
		// it, and the font ends up as a file of the same size in the app's files directory.
		int custom = width("Hello", "customemoji-regular", 32, 0, 0);
		assertEquals(Arrays.asList(
			"PlatformText.nativeIsContentAvailable(customemoji-regular.ttf)",
			"PlatformText.nativeLoadContent(customemoji-regular.ttf)"),
			engine.lines("PlatformText."));
		assertEquals(new File(System.getenv("IXENGINE_CONTENT"), "customemoji-regular.ttf").length(),
			new File(Core.getApp().getFilesDir(), "customemoji-regular.ttf").length());

		engine = new EngineLog();
		// For a family the engine lacks, .ttf then .otf are tried, and the width matches the
		// default family "".
		int missing = width("Hello", "nosuchfont", 32, 0, 0);
		assertEquals(Arrays.asList(
			"PlatformText.nativeIsContentAvailable(nosuchfont.ttf)",
			"PlatformText.nativeIsContentAvailable(nosuchfont.otf)"),
			engine.lines("PlatformText."));
		assertEquals(width("Hello", "", 32, 0, 0), missing);
		assertNotEquals(missing, custom);

		// Repeat uses reach the engine no more, for the loaded font and the missing one alike,
		// since both are now cached.
		engine = new EngineLog();
		width("Hello", "customemoji-regular", 32, 0, 0);
		width("Hello", "nosuchfont", 32, 0, 0);
		assertEquals(new ArrayList<String>(), engine.lines("PlatformText."));

		// A font in a folder of the content can't be written to the files dir: DroidSans stands in.
		File content = new File(System.getenv("IXENGINE_CONTENT"));
		// The copy sits under fonts/ in the engine content, so the family name carries a folder.
		File inFolder = new File(content, "fonts/customemoji-regular.ttf");
		inFolder.getParentFile().mkdirs();
		Files.copy(new File(content, "customemoji-regular.ttf").toPath(), inFolder.toPath(),
			StandardCopyOption.REPLACE_EXISTING);
		assertEquals(missing, width("Hello", "fonts/customemoji-regular", 32, 0, 0));
	}

	@Test
	public void textureGoesToTheStreamAsATgaAndATooShortBufferFails() {
		// A 300 by 2 buffer at 4 bytes a pixel, 2400 bytes, with marked first and last bytes so
		// the copy is checked end to end.
		byte[] pixels = new byte[300 * 2 * 4];
		pixels[0] = 9;
		pixels[pixels.length - 1] = 7;
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		assertTrue(PlatformText.copyTextureToStream(pixels, 300, 2, out));
		byte[] tga = out.toByteArray();
		// An 18-byte header comes first and the pixel bytes follow it unchanged.
		assertArrayEquals(new byte[] { 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 44, 1, 2, 0, 32, 0 },
			Arrays.copyOf(tga, 18));
		assertArrayEquals(pixels, Arrays.copyOfRange(tga, 18, tga.length));
		// 10 bytes are fewer than the 2400 that 300 by 2 needs, so the copy returns false.
		assertFalse(PlatformText.copyTextureToStream(new byte[10], 300, 2, new ByteArrayOutputStream()));
	}

	/** Red fill, blue stroke (middle), size 32, DroidSans. */
	private static PlatformText.TextOptions options() {
		return new PlatformText.TextOptions("", false, false, false, 32, 0, 0, 0, 0,
			1, 0, 0, 1, 0, 1, 0, 0, 0, 1, 1, 1);
	}

	private static PlatformText.ShadowOptions noShadow() {
		return new PlatformText.ShadowOptions(false, 0, 0, 0, 0, 0, 0, 0);
	}

	private static Tex draw(String text, int width, PlatformText.TextOptions o, PlatformText.ShadowOptions s)
			throws Exception {
		return draw(text, width, o, s, kNone, kNone, kNone);
	}

	/** styled is one TEXTATTR_COLOR range {from, length, colour}, or empty. */
	private static Tex draw(String text, int width, PlatformText.TextOptions o, PlatformText.ShadowOptions s,
			int[] styled, int[] gradient, int[] ranges) throws Exception {
		boolean one = styled.length > 0;
		// The range is split into parallel one-element arrays, a 1 followed by its start, length
		// and colour; with no range all four are empty.
		return new Tex(call("generateTextureRepresentation", text, width, 0, o, s, one ? new int[] { 1 } : kNone,
			one ? new int[] { styled[0] } : kNone, one ? new int[] { styled[1] } : kNone,
			one ? new int[] { styled[2] } : kNone, gradient, ranges));
	}

	private static int width(String text, String family, int size, float letterSpacing, int caseStyle)
			throws Exception {
		// The width comes back boxed as an Integer; the remaining flags and values are false or 0.
		return (Integer) call("getStringWidth", text, family, false, false, size, false, letterSpacing, 0,
			caseStyle, 0f);
	}

	/**
	 * Takes the first declared method with the name, private ones included, and invokes it with no
	 * instance, so the methods reached here are static.
	 */
	private static Object call(String name, Object... args) throws Exception {
		for (Method m : PlatformText.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Opens private fields; static ones are then read and written with a null target.
	 */
	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** PlatformText's TextureData, read as the engine reads it. */
	private static class Tex
	{
		final int width, height, lineCount;
		final int[] px;

		Tex(Object data) throws Exception {
			width = field(data.getClass(), "width").getInt(data);
			height = field(data.getClass(), "height").getInt(data);
			lineCount = field(data.getClass(), "lineCount").getInt(data);
			px = (int[]) field(data.getClass(), "pixels").get(data);
		}

		/**
		 * Looks for an exact ARGB match in columns x0 up to but not including x1, across all rows.
		 */
		boolean has(int x0, int x1, int argb) {
			for (int i = 0; i < px.length; i++) {
				if (i % width >= x0 && i % width < x1 && px[i] == argb) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Leftmost column with any alpha in rows y0 to y1 - 1; stays at width when those rows are
		 * empty.
		 */
		int inkMinX(int y0, int y1) {
			int x = width;
			for (int i = y0 * width; i < y1 * width; i++) {
				x = (px[i] >>> 24) != 0 ? Math.min(x, i % width) : x;
			}
			return x;
		}

		/**
		 * Rightmost such column, or -1 when there is none, which is why the alignment test checks
		 * leftEnd >= 0.
		 */
		int inkMaxX(int y0, int y1) {
			int x = -1;
			for (int i = y0 * width; i < y1 * width; i++) {
				x = (px[i] >>> 24) != 0 ? Math.max(x, i % width) : x;
			}
			return x;
		}
	}
}
