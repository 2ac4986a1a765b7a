package com.fenrevel.squareblurvideo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Scales bitmaps to an exact size.
 */
public class ScalingUtilities {

	public enum ScalingLogic {
		CROP
	}

	/**
	 * CROP cuts the source around its centre to the destination's aspect ratio, then draws that
	 * part, filtered, onto a new bitmap of exactly dstWidth x dstHeight.
	 */
	public Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		int srcWidth = unscaledBitmap.getWidth();
		int srcHeight = unscaledBitmap.getHeight();
		Rect srcRect;
		if (srcWidth * dstHeight > srcHeight * dstWidth) {
			int cropWidth = srcHeight * dstWidth / dstHeight;
			int left = (srcWidth - cropWidth) / 2;
			srcRect = new Rect(left, 0, left + cropWidth, srcHeight);
		} else {
			int cropHeight = srcWidth * dstHeight / dstWidth;
			int top = (srcHeight - cropHeight) / 2;
			srcRect = new Rect(0, top, srcWidth, top + cropHeight);
		}
		Bitmap scaledBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(scaledBitmap);
		canvas.drawBitmap(unscaledBitmap, srcRect, new Rect(0, 0, dstWidth, dstHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaledBitmap;
	}
}
