/*
 * Holds integer event codes, here the one for a language change.
 */
package com.miletro.ismlar.event;

public class NEvent {
	public final static int	LANGUAGE_CHANGED			= 1001;
}
