/*
 * Callback for ConnectionManager.load: either the response body or the failure arrives.
 */
package com.gartavan.net;

public interface ConnectionListener {
	public void onLoad(String result);

	public void onError(Exception e);
}
