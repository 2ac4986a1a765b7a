package com.fenrevel.squareblurvideo;

/**
 * State shared between the trim screen, the export service and the progress screen.
 */
public class AppFlags {

	public static boolean isVideoConversionProgress = false;
	public static boolean isVideoDeleteConversionProgress = false;
	// 0 while video frames are exported, 1 while the sound is copied.
	public static int vidProcess = 0;
	public static int progressVal = 0;
	public static String strVidPath;
	// Path of the file being exported.
	public static String strname;
	public static double frameValue = 24;
	public static double originalframeValue;
}
