/*
 * One static flag; sechedule finishes itself on resume while it is true.
 */
package com.galvonex.smarthome;

public class setexist {
	public static boolean isCloseAll = false;
}
