/*
 * Lazily created process-wide singleton; getInstance is synchronized, so concurrent first calls
 * still share one instance.
 */
package com.gartavan.event;

/**
 * Process-wide event handler.
 */
public class GlobalEventHandler {

	private static GlobalEventHandler instance;

	private GlobalEventHandler() {
	}

	public static synchronized GlobalEventHandler getInstance() {
		if (instance == null) {
			instance = new GlobalEventHandler();
		}
		return instance;
	}
}
