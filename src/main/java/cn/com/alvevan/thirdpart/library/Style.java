package cn.com.alvevan.thirdpart.library;

import android.view.ViewGroup;

/**
 * Look of a SuperActivityToast: the width of its panel in pixels.
 */
public class Style {
	/**
	 * WRAP_CONTENT by default, so the panel is as wide as its text.
	 */
	public int width = ViewGroup.LayoutParams.WRAP_CONTENT;
}
