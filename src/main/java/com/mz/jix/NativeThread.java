/*
 * Runs a native thread procedure on a named Java thread and then calls the native terminate hook
 * with the same handle and data. The finally block sets _terminated before calling the hook, so
 * the uncaught-exception handler calls it only when run never reached that block.
 */
package com.mz.jix;

import io.sentry.Sentry;

import java.security.InvalidParameterException;

public class NativeThread extends Thread
{
	private long _data, _threadProc;
	// Set once run's finally has called the terminate hook, so the uncaught handler does not call it again.
	private boolean _terminated;

	private static native void nativeThreadProc(long threadProc,long data);

	private static native void nativeThreadTerminate(long threadProc,long data);
	
	public NativeThread( String name, long threadProc, long data )
	{
		super( name );
		
		// A zero procedure handle is rejected at construction; data may be zero.
		if (threadProc==0) throw new InvalidParameterException( "Handle cannot be null." );

		_threadProc=threadProc;
		_data=data;
		
		setUncaughtExceptionHandler( (t, e) -> { if (!_terminated) nativeThreadTerminate(_threadProc,_data); } );
	}

	@Override
	public void run()
	{
		Core.logr("lifetime - main: " + getName() + " started.");
		try
		{
			nativeThreadProc( _threadProc,_data );
		}
		catch ( Exception e )
		{
			Core.loge( e.toString() );
			Sentry.captureException(e);
			// The exception is logged, sent to Sentry and rethrown; the finally block still calls
			// terminate before it propagates.
			throw e;
		}
		finally
		{
			Core.logr("lifetime - main: " + getName() + " ended.");
			_terminated = true;
			nativeThreadTerminate( _threadProc,_data );
		}
	}
}
