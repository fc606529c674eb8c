package com.mz.jix;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Notes go from Java to the engine through postIxNote; events come from the engine through
 * fireIxEvent to the observers registered under the event's name.
 */
public class EventManager
{
	private static EventManager _instance = null;

	private final HashMap<String, ArrayList<EventObserver>> _observers = new HashMap<>();

	public static EventManager instance() {
		if (_instance == null) {
			_instance = new EventManager();
		}
		return _instance;
	}

	public void postIxNote(String note) {
		nativePostIxNote(note, null);
	}

	public void postIxNote(String note, HashMap<String,Object> userData) {
		nativePostIxNote(note, userData);
	}

	public void registerObserver(String event, EventObserver observer) {
		ArrayList<EventObserver> observers = _observers.get(event);
		if (observers == null) {
			observers = new ArrayList<>();
			_observers.put(event, observers);
		}
		observers.add(observer);
	}

	// Called by the engine.
	static void fireIxEvent(String event, Object data) {
		ArrayList<EventObserver> observers = instance()._observers.get(event);
		if (observers == null) {
			return;
		}
		for (EventObserver observer : observers) {
			observer.onIxEvent(event, data);
		}
	}

	private static native void nativePostIxNote(String note, HashMap<String,Object> userData);
}
