package com.miletro.ismlar;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
