package org.fmod;

import android.content.Context;

/**
 * Stand-in for the Java half of the FMOD sound library, which is not served here. It does nothing.
 */
public class FMOD
{
	public static void init(Context context)
	{
	}

	public static void close()
	{
	}
}
