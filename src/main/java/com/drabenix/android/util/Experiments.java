/*
 * Declares an entry point whose main method is empty and does nothing when run.
 */
package com.drabenix.android.util;

public class Experiments {

	public static void main(String args[]) {
	}
}
