/*
 * Turns Android MotionEvents into named touch notes posted through EventManager, using a singleton
 * created on first use. processTouchEvent first feeds each event to a platform GestureDetector and
 * a CustomGestureDetector, whose callbacks on this object post scroll and two-finger double-tap
 * notes. It then extracts the active and changed pointer locations and posts a started, moved,
 * ended or canceled note. Static fields carry state across events: the last recorded touch point,
 * the last action type, and a flag set by forceTouchesEnded that makes the next event emit a
 * synthetic cancel, start and end sequence. After a cancel, events are dropped until a new
 * ACTION_DOWN.
 */
package com.mz.jix;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Size;

import java.util.ArrayList;
import java.util.HashMap;

public class InputDispatcher
	implements
		GestureDetector.OnGestureListener,
		CustomGestureDetector.OnGestureListener
{

	//not guarded by a mutex
	private static InputDispatcher	_instance = null;

	/**
	 * Note names passed to EventManager; kTwoFingerDoubleTap is never a note name itself but the
	 * "gesture" value inside a kTouchGestureNote.
	 */
	private static final  String    kTouchGestureNote     = "TouchGestureNote";
	private static final  String    kScrolledNote         = "ScrolledNote";
	private static final  String    kTwoFingerDoubleTap   = "TwoFingerDoubleTap";
	private static final  String    kTouchCanceledNote    = "TouchCanceledNote";
	private static final  String    kTouchStartedNote     = "TouchStartedNote";
	private static final  String    kTouchMovedNote       = "TouchMovedNote";
	private static final  String    kTouchEndedNote       = "TouchEndedNote";

	//FIXME: Any particular reason this isn't an 'any pointer has moved' std::vector?
	private static float _lastX = 0;
	/**
	 * Together with _lastX, holds the last pointer of the most recent started or moved note, in
	 * offset coordinates; read back only when a forced end meets an ACTION_CANCEL.
	 */
	private static float _lastY = 0;
	/**
	 * Masked action of the previous event, or ACTION_CANCEL after a forced end; it starts at 0,
	 * which equals ACTION_DOWN, so the first event is never dropped by the cancel check.
	 */
	private static int  _lastEventType;
	private static long _lastEventTime;
	/**
	 * Set by forceTouchesEnded and cleared by cancelTouchesEnded or by the next event that reaches
	 * the forced-end branch of processTouchEvent.
	 */
	private static boolean _forceTouchesEnded = false;

	private GestureDetector        _gestureDetector;
	private CustomGestureDetector  _customGestureDetector;

	/**
	 * Requires Core.getActivity() to be non-null, because the GestureDetector is built from its
	 * application context; both detectors call back into this instance.
	 */
	private InputDispatcher() {
		_gestureDetector =
			new GestureDetector(
				Core.getActivity().getApplicationContext(),
				this	//OnGestureListener
			);
		_customGestureDetector =
			new CustomGestureDetector(
				this	//CustomGestureDetector.OnGestureListener
			);
	}

	public static void cancelTouchesEnded() {
		_forceTouchesEnded = false;
	}


	/**
	 * Returns a two-element array: the pointers still down, with the released one left out, and
	 * the pointers this action changed, each shifted by offset. Example: ACTION_POINTER_UP with
	 * three pointers and action index 1 gives locations for pointers 0 and 2 and changed locations
	 * for pointer 1 only; ACTION_MOVE with two pointers puts both in each array. Actions not
	 * listed leave changedLocations empty and locations holding every pointer.
	 */
	@Size(min=1)
	private static Object[] extractTouchPoints(
		@NonNull final MotionEvent event,
		PointF offset
	) {
		final ArrayList<Integer> changedIndices = new ArrayList<>();
		final ArrayList<Integer> releasedIndices = new ArrayList<>();

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_POINTER_UP:
				changedIndices.add(event.getActionIndex());
				releasedIndices.add(event.getActionIndex());
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				changedIndices.add(event.getActionIndex());
				break;
			case MotionEvent.ACTION_DOWN:
				changedIndices.add(event.getActionIndex());
				break;
			case MotionEvent.ACTION_UP:
				changedIndices.add(event.getActionIndex());
				releasedIndices.add(event.getActionIndex());
			break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_CANCEL:
				for (int i = 0; i < event.getPointerCount(); i++) {
					changedIndices.add(i); 
				}
				break;
		}

		final PointF[] changedLocations = new PointF[changedIndices.size()];
		// releasedIndices holds at most one index, so this is the pointer count minus one on an up
		// action and the full count otherwise.
		final PointF[] locations = new PointF[event.getPointerCount() - releasedIndices.size()];
		int currentChangedIndex = 0;
		int currentIndex = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			final PointF currentLocation =
				new PointF(
					event.getX(i) + offset.x,
					event.getY(i) + offset.y
				);
			if (!releasedIndices.contains(i)) {
				locations[currentIndex++] = currentLocation;
			}
			if (changedIndices.contains(i)) {
				changedLocations[currentChangedIndex++] = currentLocation;
			}
		}

		return new Object[] { locations, changedLocations };
	}

	public static void forceTouchesEnded() {
		_forceTouchesEnded = true;
	}

	/**
	 * Created on the first call and reused afterwards; that first call needs an activity to exist.
	 */
	public static InputDispatcher instance() {
		if (_instance == null) {
			_instance = new InputDispatcher();
		}
		return _instance;
	}

	private static void postIxTouchNote(
		final String noteName,
		final long eventTime,
		@NonNull final PointF[] locations,
		@NonNull final PointF[] changedLocations
	) {
		final HashMap<String,Object> userData = new HashMap<>();
		userData.put("locations", locations);
		userData.put("changed_locations", changedLocations);
		userData.put("time_millis", eventTime);
		EventManager.instance().postIxNote(noteName, userData);
	}

	/**
	 * Stores the last entry of locations as the fallback point for a forced end, then posts the
	 * note. It is only called for down and move actions, where locations holds at least one
	 * pointer.
	 */
	private void processLastTouchEvent(
		final String noteName,
		final long eventTime,
		@Size(min=1) final PointF[] locations,
		final PointF[] changedLocations
	) {
		_lastX = locations[locations.length - 1].x;
		_lastY = locations[locations.length - 1].y;
		postIxTouchNote(noteName, eventTime, locations, changedLocations);
	}


	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(
		MotionEvent e1,
		MotionEvent e2,
		float velocityX,
		float velocityY
	) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(
		MotionEvent e1,
		MotionEvent e2,
		float distanceX,
		float distanceY
	) {
		// Routed through the singleton, which is this same object once instance() has created it.
		return InputDispatcher.instance().processScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTwoFingerDoubleTap(MotionEvent e) {
		// The note carries only the gesture name, with no coordinates or time; returning true
		// marks the gesture as consumed.
		final HashMap<String,Object> userData = new HashMap<>();
		userData.put("gesture", kTwoFingerDoubleTap);
		EventManager.instance().postIxNote(kTouchGestureNote, userData);
		return true;
	}

	/**
	 * Posts the distances GestureDetector reports since the previous scroll callback, stamped with
	 * the time of e1, the down event that began the scroll. A null e1 posts nothing. Both paths
	 * return false, so a scroll never makes the event count as consumed here.
	 */
	public boolean processScroll(
		MotionEvent e1,
		MotionEvent e2,
		float distanceX,
		float distanceY
	) {
		if (e1 == null) {
			return false;
		}
		final HashMap<String,Object> userData = new HashMap<>();
		userData.put("x", distanceX);
		userData.put("y", distanceY);
		userData.put("time_millis", e1.getEventTime());
		EventManager.instance().postIxNote(kScrolledNote, userData);
		return false;
	}

	public boolean processTouchEvent(@NonNull final MotionEvent event) {
		return processTouchEvent(event, new PointF(0, 0));
	}

	public boolean processTouchEvent(
                @NonNull final MotionEvent event,
		final PointF offset
	) {
		// Both detectors see every event, including the ones dropped below after a cancel, so they
		// keep their own tracking; result becomes true if either one consumed it.
		boolean result = _gestureDetector.onTouchEvent(event);
		if(_customGestureDetector.onTouchEvent(event) == true) {
			result = true;
		}
		final long eventTime = event.getEventTime();

		final int actionMasked = event.getActionMasked();

		final Object[] extractedTouchPoints = extractTouchPoints(event, offset);
		final PointF[] moveLocations = (PointF[])extractedTouchPoints[0];
		final PointF[] actionChangeLocations = (PointF[])extractedTouchPoints[1];

		// After a real or forced cancel, every event up to the next ACTION_DOWN returns false, so
		// an interrupted gesture produces no further moved or ended notes.
		if (_lastEventType == MotionEvent.ACTION_CANCEL &&
                    actionMasked != MotionEvent.ACTION_DOWN) {
			return false;
		}

		if (_forceTouchesEnded) {
			

			// Clears the flag first so only this one event is converted. A real ACTION_CANCEL
			// reuses the stored last point; any other action uses getRawX and getRawY, which are
			// screen coordinates with no offset added. Listeners get cancel, start and end notes
			// carrying that single point, and _lastEventType becomes ACTION_CANCEL so the rest of
			// the gesture is dropped.
			_forceTouchesEnded = false;
			PointF[] callbackDataList = new PointF[1];
			if (actionMasked == MotionEvent.ACTION_CANCEL) {
				callbackDataList[0] = new PointF(_lastX, _lastY);
			}
			else {
				callbackDataList[0] = new PointF(event.getRawX(), event.getRawY());
			}

			_lastEventTime = eventTime;
			postIxTouchNote(kTouchCanceledNote, eventTime, callbackDataList, callbackDataList);
			postIxTouchNote(kTouchStartedNote, eventTime, callbackDataList, callbackDataList);
			postIxTouchNote(kTouchEndedNote, eventTime, callbackDataList, callbackDataList);
			_lastEventType = MotionEvent.ACTION_CANCEL;

			return true;
		}

		// Each action handled in this switch returns true whatever the detectors said; only other
		// actions, such as hover, fall through to the detectors' result.
		_lastEventType = actionMasked;
		switch (actionMasked) {
			case MotionEvent.ACTION_CANCEL:
				postIxTouchNote(kTouchCanceledNote, eventTime, moveLocations, actionChangeLocations);
				return true;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN:
				_lastEventTime = eventTime;
				processLastTouchEvent(kTouchStartedNote, eventTime, moveLocations, actionChangeLocations);
				return true;
			case MotionEvent.ACTION_MOVE:
				processLastTouchEvent(kTouchMovedNote, eventTime, moveLocations, actionChangeLocations);
				return true;
			// Both a secondary pointer lifting and the last pointer lifting post an ended note;
			// changedLocations holds the lifted pointer and locations the ones still down.
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				postIxTouchNote(kTouchEndedNote, eventTime, moveLocations, actionChangeLocations);
				return true;
		}

		return result;
	}
}
