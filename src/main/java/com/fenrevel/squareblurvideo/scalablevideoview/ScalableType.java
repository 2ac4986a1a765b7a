package com.fenrevel.squareblurvideo.scalablevideoview;

/**
 * How ScalableVideoView fits the video into itself.
 */
public enum ScalableType {
	// Keeps the video's aspect ratio, fitted inside the view and centred.
	FIT_CENTER
}
