/*
 * Adds a settings entry that draws one centered button labeled with the export-log text. A click
 * passes this preference's context to LogUtility.zipLogAndSendMail.
 */
package cn.com.alvevan;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.com.alvevan.core.Config;
import cn.com.alvevan.core.LogUtility;

class LogPreference extends Preference {
	private Button button;
	Context context;

	public LogPreference(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		// The top margin here and the width set below are raw pixels, so their on-screen size
		// varies with screen density.
		lp.topMargin = 100;
		button = new Button(context);
		button.setBackgroundResource(R.drawable.shape);
		String exportLogText = Config.getInstance().getCurrentContext().getString(R.string.EXPORT_LOG_TEXT);
		button.setText(exportLogText);
		button.setWidth(400);
		button.setTextSize(16);
		button.setTextColor(Color.WHITE);
		button.setLayoutParams(lp);
		layout.addView(button);
		return layout;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The listener is set here rather than in onCreateView. button holds the view that
		// onCreateView built most recently, so binding must follow creation or button would still
		// be null.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtility.zipLogAndSendMail(context);
			}
		});
	}
}
