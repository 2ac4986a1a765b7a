package com.fenrevel.squareblurvideo;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap in plain Java: a box blur of the given radius, run along the rows and then the
 * columns, on every channel including alpha.
 */
public class BlurBuilder {

	public static Bitmap blur(Context context, Bitmap image, float blurRadius) {
		int width = image.getWidth();
		int height = image.getHeight();
		int radius = Math.max(1, Math.round(blurRadius));
		int[] pixels = new int[width * height];
		image.getPixels(pixels, 0, width, 0, 0, width, height);
		int[] rows = new int[pixels.length];
		boxBlur(pixels, rows, width, height, 1, width, radius);
		boxBlur(rows, pixels, height, width, width, 1, radius);
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		output.setPixels(pixels, 0, width, 0, 0, width, height);
		return output;
	}

	/**
	 * Averages each pixel with the radius pixels on either side of it along one direction, edges
	 * clamped. step is the distance between neighbours of a line, lineStep between lines.
	 */
	private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
		int window = radius * 2 + 1;
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[base + Math.min(Math.max(i, 0), length - 1) * step];
				a += p >>> 24;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int i = 0; i < length; i++) {
				out[base + i * step] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | (b / window);
				int add = in[base + Math.min(i + radius + 1, length - 1) * step];
				int drop = in[base + Math.max(i - radius, 0) * step];
				a += (add >>> 24) - (drop >>> 24);
				r += ((add >> 16) & 0xff) - ((drop >> 16) & 0xff);
				g += ((add >> 8) & 0xff) - ((drop >> 8) & 0xff);
				b += (add & 0xff) - (drop & 0xff);
			}
		}
	}
}
