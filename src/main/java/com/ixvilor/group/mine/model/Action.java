/*
 * Integer codes DEL, ADD, MOD and SETDEFAULT, spaced one hundred apart.
 */
package com.ixvilor.group.mine.model;

public class Action {
	public final static int DEL  = 100;
	public final static int ADD  = 200;
	public final static int MOD  = 300;
	public final static int SETDEFAULT  = 400;
}
