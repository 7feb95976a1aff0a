package com.gartavan.net;

import java.util.LinkedHashMap;

/**
 * Request parameters, sent form-encoded in the order they were put.
 */
public class Params extends LinkedHashMap<String, Object> {
}
