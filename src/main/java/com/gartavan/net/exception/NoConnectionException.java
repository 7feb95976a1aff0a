package com.gartavan.net.exception;

/**
 * The device has no connected network.
 */
public class NoConnectionException extends Exception {
}
