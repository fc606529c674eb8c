/*
 * Robolectric tests of how touches on MainActivity become engine notes. MotionEvents built from x,
 * y pairs go to dispatchTouchEvent, and EngineLog shows the started, moved, ended, canceled,
 * scroll and gesture notes that were posted. The splash flag and the forced-end state are static,
 * so both are reset before each test. Until the splash is shown, touches post nothing.
 */
package com.mz.jix;

import android.view.InputDevice;
import android.view.MotionEvent;

import com.mz.jix.launcher.AppTestRunner;
import com.mz.jix.launcher.Start;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

@RunWith(AppTestRunner.class)
public class InputDispatcherTest
{
	/**
	 * Action codes for the second pointer (index 1) going down or up; the pointer index is packed
	 * above the action bits.
	 */
	private static final int kPointer1Down = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	private static final int kPointer1Up = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	private MainActivity _activity;

	@Before
	public void splashNotShownNoForcedEnd() {
		// Static state outlives the activity of an earlier test.
		ActivityDelegate.setSplashShown(false);
		InputDispatcher.cancelTouchesEnded();
	}

	/** A touch event of one pointer per x, y pair, as the system hands it to the activity. */
	private void touch(long downTime, long eventTime, int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		// Pointer ids follow argument order, so the pair at position i becomes pointer i.
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Sent through dispatchTouchEvent so that the activity's own routing handles it, as it
		// would a system event.
		_activity.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, count, properties, coords,
			0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	/**
	 * The expected text of one touch note; both lists hold comma-separated PointF values, and
	 * time_millis is the event time.
	 */
	private static String note(String name, String changed, String locations, long time) {
		return "EventManager.nativePostIxNote(" + name + ", {changed_locations=[" + changed
			+ "], locations=[" + locations + "], time_millis=" + time + "})";
	}

	@Test
	public void touchesReachTheEngineAsStartedMovedAndEndedNotes() {
		_activity = Start.launch(Start.launchIntent()).get();
		EngineLog engine = new EngineLog();

		touch(5, 5, MotionEvent.ACTION_DOWN, 10, 20);
		touch(5, 6, MotionEvent.ACTION_MOVE, 13, 24);
		touch(5, 7, MotionEvent.ACTION_UP, 13, 24);

		// Each note carries its event's time (5, 6, 7); the ended note keeps its point in
		// changed_locations and leaves locations empty.
		assertEquals(Arrays.asList(
			note("TouchStartedNote", "PointF(10.0, 20.0)", "PointF(10.0, 20.0)", 5),
			note("TouchMovedNote", "PointF(13.0, 24.0)", "PointF(13.0, 24.0)", 6),
			note("TouchEndedNote", "PointF(13.0, 24.0)", "", 7)),
			engine.lines("EventManager."));
	}

	/**
	 * One two-finger tap in four steps, 10 ms apart: the first finger goes down, the second goes
	 * down at (50, 60) and lifts, then the first lifts.
	 */
	private void twoFingerTap(long downTime) {
		touch(downTime, downTime, MotionEvent.ACTION_DOWN, 10, 20);
		touch(downTime, downTime + 10, kPointer1Down, 10, 20, 50, 60);
		touch(downTime, downTime + 20, kPointer1Up, 10, 20, 50, 60);
		touch(downTime, downTime + 30, MotionEvent.ACTION_UP, 10, 20);
	}

	@Test
	public void twoFingerDoubleTapWithinTheTimeoutPostsTheGestureNote() {
		_activity = Start.launch(Start.launchIntent()).get();
		String gesture = "EventManager.nativePostIxNote(TouchGestureNote, {gesture=TwoFingerDoubleTap})";
		EngineLog engine = new EngineLog();

		// The second tap starts later than the double-tap timeout (300 ms) after the first ends.
		twoFingerTap(1000);
		// The first tap ends at 1030 and this one starts at 1400, which is 370 ms later, so no
		// gesture note is posted.
		twoFingerTap(1400);
		assertEquals(new ArrayList<String>(), engine.lines("EventManager.nativePostIxNote(TouchGestureNote"));

		// This tap starts 70 ms after the previous one ended at 1430, inside the window, so the
		// gesture note is posted.
		twoFingerTap(1500);
		assertEquals(Arrays.asList(gesture), engine.lines("EventManager.nativePostIxNote(TouchGestureNote"));
	}

	@Test
	public void touchesBeforeTheSplashIsShownDontReachTheEngine() {
		// Built with setup() instead of Start.launch, so the splash is never marked shown.
		_activity = Robolectric.buildActivity(MainActivity.class, Start.launchIntent()).setup().get();
		EngineLog engine = new EngineLog();

		touch(5, 5, MotionEvent.ACTION_DOWN, 10, 20);
		touch(5, 7, MotionEvent.ACTION_UP, 10, 20);

		assertEquals(new ArrayList<String>(), engine.lines("EventManager."));
	}

	@Test
	public void afterACancelOrAForcedEndTouchesAreDroppedUntilANewDown() {
		_activity = Start.launch(Start.launchIntent()).get();
		EngineLog engine = new EngineLog();

		touch(5, 5, MotionEvent.ACTION_DOWN, 10, 20);
		// After the cancel, that touch's move and up are dropped until the next down at time 9.
		touch(5, 6, MotionEvent.ACTION_CANCEL, 10, 20);
		touch(5, 7, MotionEvent.ACTION_MOVE, 11, 21);
		touch(5, 8, MotionEvent.ACTION_UP, 11, 21);
		touch(9, 9, MotionEvent.ACTION_DOWN, 30, 40);
		// After a forced end, the next move shows up as a cancel and then a new start at the
		// move's point, and the up still ends that touch.
		InputDispatcher.forceTouchesEnded();
		touch(9, 10, MotionEvent.ACTION_MOVE, 33, 44);
		touch(9, 11, MotionEvent.ACTION_UP, 33, 44);

		assertEquals(Arrays.asList(
			note("TouchStartedNote", "PointF(10.0, 20.0)", "PointF(10.0, 20.0)", 5),
			note("TouchCanceledNote", "PointF(10.0, 20.0)", "PointF(10.0, 20.0)", 6),
			note("TouchStartedNote", "PointF(30.0, 40.0)", "PointF(30.0, 40.0)", 9),
			note("TouchCanceledNote", "PointF(33.0, 44.0)", "PointF(33.0, 44.0)", 10),
			note("TouchStartedNote", "PointF(33.0, 44.0)", "PointF(33.0, 44.0)", 10),
			note("TouchEndedNote", "PointF(33.0, 44.0)", "PointF(33.0, 44.0)", 10)),
			engine.lines("EventManager.nativePostIxNote(Touch"));
	}

	@Test
	public void scrollPostsTheDistanceAndPointerUpKeepsTheOtherPointers() {
		_activity = Start.launch(Start.launchIntent()).get();
		EngineLog engine = new EngineLog();

		touch(5, 5, MotionEvent.ACTION_DOWN, 10, 20);
		// Dragging 100 pixels down gives y = 20 - 120 = -100, stamped with the down time 5, as the
		// second note after the start.
		touch(5, 6, MotionEvent.ACTION_MOVE, 10, 120);
		assertEquals("EventManager.nativePostIxNote(ScrolledNote, {x=0.0, y=-100.0, time_millis=5})",
			engine.lines("EventManager.").get(1));

		// A fresh log, so the index below counts only the multi-pointer events.
		engine = new EngineLog();
		touch(5, 7, kPointer1Down, 10, 120, 50, 60);
		touch(5, 8, MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 120, 50, 60, 70, 80);
		// Lifting pointer 1 ends only (50, 60); pointers 0 and 2 stay in locations. This is the
		// third note since the fresh log.
		touch(5, 9, kPointer1Up, 10, 120, 50, 60, 70, 80);
		assertEquals(note("TouchEndedNote", "PointF(50.0, 60.0)", "PointF(10.0, 120.0), PointF(70.0, 80.0)", 9),
			engine.lines("EventManager.").get(2));
	}
}
