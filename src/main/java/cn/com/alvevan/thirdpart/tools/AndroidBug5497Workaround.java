package cn.com.alvevan.thirdpart.tools;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Keeps an activity's content above the soft keyboard: whenever the visible part of the window
 * changes height, the content view is given that height.
 */
public class AndroidBug5497Workaround {

	public static void assistActivity(Activity activity) {
		// The layout listener holds the instance; nothing else needs to.
		new AndroidBug5497Workaround(activity);
	}

	private View mChildOfContent;
	private int usableHeightPrevious;

	private AndroidBug5497Workaround(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Must run after setContentView, or there is no child at index 0.
		mChildOfContent = content.getChildAt(0);
		mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				possiblyResizeChildOfContent();
			}
		});
	}

	private void possiblyResizeChildOfContent() {
		Rect r = new Rect();
		mChildOfContent.getWindowVisibleDisplayFrame(r);
		// Height of the window area still visible, which shrinks when the keyboard opens.
		int usableHeightNow = r.bottom - r.top;
		// Only on a change: requestLayout causes another global layout, which would otherwise
		// repeat without end.
		if (usableHeightNow != usableHeightPrevious) {
			mChildOfContent.getLayoutParams().height = usableHeightNow;
			mChildOfContent.requestLayout();
			usableHeightPrevious = usableHeightNow;
		}
	}
}
