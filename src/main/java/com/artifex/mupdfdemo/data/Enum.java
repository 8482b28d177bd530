/*
 * Groups one enum, NfdailyType, whose three constants are HOME, HISTORY and DOWN.
 */
package com.artifex.mupdfdemo.data;

public class Enum {
	public static enum NfdailyType {
		HOME, HISTORY, DOWN
	}
}
