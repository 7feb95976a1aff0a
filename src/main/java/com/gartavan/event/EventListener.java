/*
 * Callback that receives an Event; implementers decide what each id means.
 */
package com.gartavan.event;

public interface EventListener {
	public void onEvent(Event event);
}
