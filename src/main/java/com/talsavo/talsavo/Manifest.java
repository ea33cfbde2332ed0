/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.talsavo.talsavo;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE="com.talsavo.talsavo.permission.C2D_MESSAGE";
	}
}
