/*
 * Exposes a single permission name as a string constant for use elsewhere.
 */
package com.dranonix.miso;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "com.mobilewaronline.wwr.permission.C2D_MESSAGE";
	}
}
