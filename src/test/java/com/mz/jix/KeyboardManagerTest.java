/*
 * Drives KeyboardManager through the calls the engine makes for a text box and checks both the
 * on-screen dialog and the native calls that come back. Each test launches the main activity,
 * enables the manager on its fragment manager and resets the keyboard and return key types, since
 * those persist between tests. begin() sets the active text view, its position and the starting
 * text, then runs the main looper so the dialog fragment is shown; its CustomEditText is then
 * typed into or sent editor actions. An EngineLog made after begin() is read only for the native
 * calls that follow it.
 */
package com.mz.jix;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.mz.jix.KeyboardConfiguration.Keys;
import com.mz.jix.launcher.AppTestRunner;
import com.mz.jix.launcher.Start;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class KeyboardManagerTest
{
	private MainActivity activity;

	/**
	 * The launch has to come before enable(), which takes the activity's fragment manager; idle()
	 * at the end lets the dialog work queued by these calls finish before a test starts.
	 */
	@Before
	public void startActivityAndEnable() {
		// The splash flag and the keyboard's fragment manager and configuration are static.
		ActivityDelegate.setSplashShown(false);
		activity = Start.launch(Start.launchIntent()).get();
		KeyboardManager.enable(activity.getSupportFragmentManager());
		KeyboardManager.setKeyboardType(Keys.kKeyboardTypeDefault);
		KeyboardManager.setReturnKeyType(Keys.kReturnKeyTypeDefault);
		idle();
	}

	/**
	 * Runs everything posted to the main looper, such as fragment transactions and dismissals, so
	 * the assertions see their result.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns null once the dialog has been dismissed, which the tests that end input rely on.
	 */
	private KeyboardManager.KeyboardFragment dialog() {
		return (KeyboardManager.KeyboardFragment)
			activity.getSupportFragmentManager().findFragmentByTag("km_keyboard_tag");
	}

	/** The engine's sequence for a text box; returns the dialog's EditText. */
	private CustomEditText begin(String text, int maxLength, boolean singleLine) {
		// A box of 200 by 50 placed at (10, 20); the layout test expects the dialog's edit text at
		// exactly that screen position.
		KeyboardManager.setActiveTextView(200, 50, text, maxLength, singleLine, false, false, false, false);
		KeyboardManager.setActiveTextViewPosition(10, 20, 200, 50);
		KeyboardManager.beginKeyboardInput(text);
		idle();
		return (CustomEditText) dialog().getDialog().findViewById(R.id.CustomEditText);
	}

	@Test
	public void engineSequenceShowsTheDialogWithItsText() {
		CustomEditText editText = begin("hello", 0, true);

		assertTrue(dialog().getDialog().isShowing());
		assertEquals("hello", editText.getText().toString());
		assertTrue(KeyboardManager.isKeyboardActive());
		assertEquals("hello", KeyboardManager.getActiveTextViewText());
		int[] location = new int[2];
		editText.getLocationOnScreen(location);
		assertEquals("[10, 20]", Arrays.toString(location));
	}

	@Test
	public void typingReachesTheEngine() {
		CustomEditText editText = begin("hello", 0, true);
		EngineLog engine = new EngineLog();

		editText.getText().append("abc");

		// The engine gets the inserted "abc" against the old "hello" with 5, that text's length,
		// twice, then the new text with its length 8.
		assertEquals(Arrays.asList(
			"KeyboardManager.nativeUpdateKeyboardResult(abc, hello, 5, 5)",
			"KeyboardManager.nativeTextDidChange(helloabc, 8)"),
			engine.lines("KeyboardManager."));
		assertEquals("helloabc", KeyboardManager.getActiveTextViewText());
	}

	/** The layout listeners on the activity's decor view. */
	private int decorLayoutListeners() {
		// Counts listeners through the observer's private list; a null list means none was ever
		// added and counts as 0.
		Object listeners = ReflectionHelpers.getField(activity.getWindow().getDecorView().getViewTreeObserver(),
			"mOnGlobalLayoutListeners");
		return listeners == null ? 0 : (Integer) ReflectionHelpers.callInstanceMethod(listeners, "size");
	}

	@Test
	public void returnKeyEndsInputWithTheEnginesReturnKeyType() {
		// Taken before input starts, so the last check shows that ending input leaves the decor
		// view with the same number of layout listeners as before.
		int listeners = decorLayoutListeners();
		KeyboardManager.setReturnKeyType(Keys.kReturnKeyTypeSend);
		CustomEditText editText = begin("hello", 0, false);
		editText.getText().append("!");
		EngineLog engine = new EngineLog();

		// The return key type set before begin() shows up as the edit text's IME action.
		assertEquals(EditorInfo.IME_ACTION_SEND, editText.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		editText.onEditorAction(EditorInfo.IME_ACTION_SEND);
		idle();

		assertEquals(Arrays.asList("KeyboardManager.nativeSetKeyboardResult(hello!, 5)"),
			engine.lines("KeyboardManager.nativeSetKeyboardResult"));
		assertNull(dialog());
		assertFalse(KeyboardManager.isKeyboardActive());
		assertEquals(listeners, decorLayoutListeners());
	}

	@Test
	public void backKeyUpCancelsWithUnspecifiedOnce() {
		KeyboardManager.setReturnKeyType(Keys.kReturnKeyTypeDone);
		CustomEditText editText = begin("hello", 0, true);
		EngineLog engine = new EngineLog();
		// The engine refuses the typed "#": the text stays as it was.
		editText.getText().append("#");
		assertEquals("hello", KeyboardManager.getActiveTextViewText());

		// Only key up ends input; the second key up, after the dialog is gone, must not send a
		// second result, so the log holds exactly one line with the unchanged text and 0.
		assertFalse(editText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(editText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		idle();
		editText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();

		assertEquals(Arrays.asList("KeyboardManager.nativeSetKeyboardResult(hello, 0)"),
			engine.lines("KeyboardManager.nativeSetKeyboardResult"));
		assertNull(dialog());
	}

	@Test
	public void singleLineInputDropsNewlinesAndMaxLengthCutsTheRest() {
		CustomEditText editText = begin("", 5, true);
		EngineLog engine = new EngineLog();

		// Traced: "ab\ncdefg" loses its newline to give "abcdefg", the limit of 5 keeps "abcde",
		// and the appended "x" is dropped whole, so only one update reaches the engine, with an
		// empty old text and offsets 0.
		editText.getText().append("ab\ncdefg");
		editText.getText().append("x");

		assertEquals("abcde", editText.getText().toString());
		assertEquals(Arrays.asList("KeyboardManager.nativeUpdateKeyboardResult(abcde, , 0, 0)"),
			engine.lines("KeyboardManager.nativeUpdateKeyboardResult"));
	}
}
