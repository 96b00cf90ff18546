package cn.com.alvevan.thirdpart.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.com.alvevan.R;

/**
 * Text panel (layout supertoast) laid over the content of an activity. It goes away after its
 * duration, on dismiss(), or on a touch when touch-to-dismiss is set.
 */
public class SuperActivityToast {
	/** Frame with rounded corners. */
	public static final int FRAME_STANDARD = 1;

	public Style mStyle;
	public TextView mTextView;
	private Context context;
	private View mView;
	private int frame;
	private int duration;
	/**
	 * Bound to the constructing thread's looper; dismiss touches views, so build the toast on the
	 * UI thread.
	 */
	private Handler handler = new Handler();
	private Runnable dismissRunnable = new Runnable() {

		@Override
		public void run() {
			dismiss();
		}
	};

	/**
	 * The context is the activity to show over. The type is the kind of toast; only the plain
	 * text kind (1) is used, whose layout is supertoast.
	 */
	public SuperActivityToast(Context context, Style style, int type) {
		// show casts this context to Activity, so it must be one.
		this.context = context;
		mStyle = style;
		// Inflated without a parent; show attaches it to the activity content.
		mView = View.inflate(context, R.layout.supertoast, null);
		mTextView = (TextView) mView.findViewById(R.id.message);
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	/** Milliseconds the panel stays up. */
	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setText(CharSequence text) {
		mTextView.setText(text);
	}

	public void setTouchToDismiss(boolean touchToDismiss) {
		mView.setOnTouchListener(touchToDismiss ? new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return true;
			}
		} : null);
	}

	/**
	 * Calling show again before dismiss fails, because the view still has a parent.
	 */
	public void show() {
		// Any other frame value keeps the layout's own background.
		if (frame == FRAME_STANDARD) {
			GradientDrawable background = new GradientDrawable();
			background.setColor(0xE0333333);
			// 8dp corners, e.g. 24 px at density 3.
			background.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
			mView.setBackground(background);
		}
		((Activity) context).addContentView(mView, new FrameLayout.LayoutParams(mStyle.width,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// The timer starts only once the view is attached.
		handler.postDelayed(dismissRunnable, duration);
	}

	public void dismiss() {
		// Cancels the pending timeout; a second dismiss finds no parent and does nothing.
		handler.removeCallbacks(dismissRunnable);
		ViewGroup parent = (ViewGroup) mView.getParent();
		if (parent != null) {
			parent.removeView(mView);
		}
	}
}
