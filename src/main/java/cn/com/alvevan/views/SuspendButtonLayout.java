package cn.com.alvevan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Floating main button at the right edge of the screen, with child buttons 1-3 (voice, QR scan,
 * help) in a row to its left. A tap on the main button opens or closes the children when the
 * listener agrees; a tap on a child closes them and reports the child's index.
 */
public class SuspendButtonLayout extends FrameLayout implements View.OnClickListener {
	/**
	 * Each change reports OPENING then OPENED, or CLOSING then CLOSED, to onButtonStatusChanged.
	 */
	public static final int STATUS_OPENING = 0;
	public static final int STATUS_OPENED = 1;
	public static final int STATUS_CLOSING = 2;
	public static final int STATUS_CLOSED = 3;

	public interface OnSuspendListener {
		boolean shouldChangeState();

		void onButtonStatusChanged(int status);

		void onChildButtonClick(int index);
	}

	private static final String[] CHILD_TEXTS = { "语音", "扫码", "帮助" };

	private Button mainButton;
	/**
	 * One button per label; the order fixes both position and reported index.
	 */
	private Button[] childButtons = new Button[CHILD_TEXTS.length];
	private OnSuspendListener listener;
	private boolean opened = false;
	private int screenWidth;
	private int screenHeight;
	private int buttonSize;

	public SuspendButtonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Read once; after a rotation exchangeSize swaps these instead of reading the metrics
		// again.
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// 64dp square buttons, e.g. 192 px at density 3.
		buttonSize = (int) (64 * metrics.density);

		mainButton = new Button(context);
		mainButton.setText("助手");
		mainButton.setOnClickListener(this);
		addView(mainButton, new FrameLayout.LayoutParams(buttonSize, buttonSize));
		for (int i = 0; i < childButtons.length; i++) {
			childButtons[i] = new Button(context);
			childButtons[i].setText(CHILD_TEXTS[i]);
			// Reported index is 1-based: voice 1, scan 2, help 3.
			childButtons[i].setTag(i + 1);
			childButtons[i].setOnClickListener(this);
			// Hidden until the main button opens the row.
			childButtons[i].setVisibility(View.GONE);
			addView(childButtons[i], new FrameLayout.LayoutParams(buttonSize, buttonSize));
		}
		placeButtons();
	}

	public void setOnSuspendListener(OnSuspendListener listener) {
		this.listener = listener;
	}

	/**
	 * Called after the screen turns: its width and height change places, and the buttons are
	 * placed again.
	 */
	public void exchangeSize() {
		int width = screenWidth;
		screenWidth = screenHeight;
		screenHeight = width;
		placeButtons();
	}

	private void placeButtons() {
		// Example: a 1080 x 1920 screen with 192 px buttons puts the main button at 888, 1280.
		int left = screenWidth - buttonSize;
		int top = screenHeight * 2 / 3;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainButton.getLayoutParams();
		params.leftMargin = left;
		params.topMargin = top;
		mainButton.setLayoutParams(params);
		for (int i = 0; i < childButtons.length; i++) {
			params = (FrameLayout.LayoutParams) childButtons[i].getLayoutParams();
			// Child 0 sits one button width left of the main button, child 2 three widths left.
			params.leftMargin = left - (i + 1) * buttonSize;
			params.topMargin = top;
			childButtons[i].setLayoutParams(params);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mainButton) {
			// setOnSuspendListener must be called before the first tap; the listener can refuse
			// the change.
			if (listener.shouldChangeState()) {
				changeState(!opened);
			}
		} else {
			// Closes even when already closed, so the listener still hears CLOSING and CLOSED.
			changeState(false);
			listener.onChildButtonClick((Integer) v.getTag());
		}
	}

	private void changeState(boolean open) {
		listener.onButtonStatusChanged(open ? STATUS_OPENING : STATUS_CLOSING);
		for (Button child : childButtons) {
			child.setVisibility(open ? View.VISIBLE : View.GONE);
		}
		opened = open;
		listener.onButtonStatusChanged(open ? STATUS_OPENED : STATUS_CLOSED);
	}
}
