package com.gartavan;

public final class R {
	
	public static final class attr {
		public static int colorOverlay = 0x7f010081;
		public static int overlayColor = 0x7f010082;
	}
	
	public static final class styleable {
		public static final int[] AutoStateButton = { 0x7f010081 };
		public static int AutoStateButton_colorOverlay = 0;
		public static final int[] Photon = { 0x7f010082 };
		public static int Photon_overlayColor = 0;
	}
}
