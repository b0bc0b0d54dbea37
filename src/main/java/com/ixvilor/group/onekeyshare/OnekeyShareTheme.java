/*
 * Two share themes, classic and sky blue, chosen by enum value.
 */
package com.ixvilor.group.onekeyshare;

public enum OnekeyShareTheme {
	
	CLASSIC,
	SKYBLUE;
}
