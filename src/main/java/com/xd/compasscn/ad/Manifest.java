/*
 * Holds the app's JPush message permission name as one string constant.
 */
package com.xd.compasscn.ad;

public final class Manifest {
	
	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.xd.compasscn.ad.permission.JPUSH_MESSAGE";
	}
	
}
