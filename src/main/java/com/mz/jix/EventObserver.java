package com.mz.jix;

/**
 * Receives the engine's events that it is registered for with EventManager.registerObserver.
 */
public abstract class EventObserver
{
	public abstract void onIxEvent(String event, Object data);
}
