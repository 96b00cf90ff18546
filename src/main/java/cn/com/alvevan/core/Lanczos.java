package cn.com.alvevan.core;

import android.graphics.Bitmap;

/**
 * Lanczos (a = 3) resampling of a bitmap, done as two separable passes.
 */
public class Lanczos {

	/**
	 * Kernel radius in source pixels before any stretching.
	 */
	private static final int A = 3;

	/**
	 * Returns a new ARGB_8888 bitmap of round(width * scale) x round(height * scale) pixels (at
	 * least 1 x 1).
	 */
	public static Bitmap resizeImage(Bitmap bitmap, double scale) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Example: width 101 and scale 0.5 give round(50.5) = 51; a tiny scale still gives 1.
		int newWidth = Math.max(1, (int) Math.round(width * scale));
		int newHeight = Math.max(1, (int) Math.round(height * scale));

		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		// Each pass resamples rows and writes its result transposed, so the second pass works on
		// the columns and writes the image back the right way round.
		int[] horizontal = resampleRows(pixels, width, height, newWidth);
		int[] result = resampleRows(horizontal, height, newWidth, newHeight);

		return Bitmap.createBitmap(result, newWidth, newHeight, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Resamples each of the rows rows of src (each srcLength pixels long) to dstLength pixels and
	 * returns them transposed: dstLength rows of rows pixels.
	 */
	private static int[] resampleRows(int[] src, int srcLength, int rows, int dstLength) {
		int[] dst = new int[dstLength * rows];
		double ratio = (double) srcLength / dstLength;
		// When shrinking, the kernel is stretched over the source so that every source pixel counts.
		double filterScale = Math.max(1.0, ratio);
		double support = A * filterScale;

		for (int i = 0; i < dstLength; i++) {
			// Maps output pixel centres to source coordinates; with ratio 2, output pixel 0 is
			// centred at source 0.5.
			double center = (i + 0.5) * ratio - 0.5;
			int left = (int) Math.floor(center - support) + 1;
			int right = (int) Math.floor(center + support);
			// All taps in (center - support, center + support]; the kernel is zero at both ends.
			double[] weights = new double[right - left + 1];
			// Weights are divided by their sum below, so flat areas keep their value.
			double sum = 0;
			for (int j = left; j <= right; j++) {
				weights[j - left] = kernel((j - center) / filterScale);
				sum += weights[j - left];
			}

			for (int y = 0; y < rows; y++) {
				double a = 0, r = 0, g = 0, b = 0;
				int offset = y * srcLength;
				for (int j = left; j <= right; j++) {
					// Taps past either edge repeat the edge pixel.
					int p = src[offset + Math.min(Math.max(j, 0), srcLength - 1)];
					double w = weights[j - left];
					// >>> keeps alpha in 0..255; >> would make alpha of 128 or more negative.
					a += (p >>> 24) * w;
					r += ((p >> 16) & 0xff) * w;
					g += ((p >> 8) & 0xff) * w;
					b += (p & 0xff) * w;
				}
				// The kernel has negative lobes, so sums can fall outside 0..255 and are clamped.
				dst[i * rows + y] = (clamp(a / sum) << 24) | (clamp(r / sum) << 16)
						| (clamp(g / sum) << 8) | clamp(b / sum);
			}
		}
		return dst;
	}

	private static double kernel(double x) {
		// sin(px) / px is undefined at 0; its limit is 1.
		if (x == 0)
			return 1;
		if (x <= -A || x >= A)
			return 0;
		double px = Math.PI * x;
		return A * Math.sin(px) * Math.sin(px / A) / (px * px);
	}

	private static int clamp(double value) {
		int v = (int) Math.round(value);
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}
}
