package com.mz.jix;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Recognises a two-finger double tap: two gestures in a row in which a second pointer went down and
 * all pointers went up again, the second one starting within the double-tap timeout of the first
 * one's end.
 */
public class CustomGestureDetector
{
	public interface OnGestureListener {
		boolean onTwoFingerDoubleTap(MotionEvent e);
	}

	private final OnGestureListener	_listener;
	private boolean					_secondPointerDown = false;
	// End time of a first two-finger tap, -1 while there is none.
	private long					_firstTapEndTime = -1;

	public CustomGestureDetector(OnGestureListener listener) {
		_listener = listener;
	}

	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				_secondPointerDown = false;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if (e.getPointerCount() == 2) {
					_secondPointerDown = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!_secondPointerDown) {
					_firstTapEndTime = -1;
					break;
				}
				if (_firstTapEndTime >= 0 &&
					e.getDownTime() - _firstTapEndTime <= ViewConfiguration.getDoubleTapTimeout()) {
					_firstTapEndTime = -1;
					return _listener.onTwoFingerDoubleTap(e);
				}
				_firstTapEndTime = e.getEventTime();
				break;
			case MotionEvent.ACTION_CANCEL:
				_secondPointerDown = false;
				_firstTapEndTime = -1;
				break;
		}
		return false;
	}
}
