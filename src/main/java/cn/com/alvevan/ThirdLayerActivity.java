/*
 * Shows the thumbnails of the folder whose id arrives as the "id" extra and, if the setting
 * allows, a tab strip loaded from the same id. The activity registers itself with
 * InteractionHandler on create and tells it when it exits. The offline field drives the offline
 * flow: the offline menu item moves from selecting to downloading, back cancels selecting, and the
 * options menu is rebuilt on each show to match.
 */
package cn.com.alvevan;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cn.com.alvevan.core.Constants;
import cn.com.alvevan.core.InteractionHandler;
import cn.com.alvevan.views.ImageTabScrollView;
import cn.com.alvevan.views.VerticalThumbsView;

public class ThirdLayerActivity extends BaseActivity {
       
	/**
	 * Holds one of the Constants.OFFLINE_* states and starts at the int default of 0.
	 */
	private int offline;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InteractionHandler.getInstance().setThirdLayerActivity(this);
		this.setContentView(R.layout.thirdlayerview);
		// Expects a String "id" extra.
		String folderId = (String)getIntent().getExtras().get("id");
        loadThumbs(folderId);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true, so the tab strip shows unless the setting was saved as false.
		boolean showSecView = preferences.getBoolean("showSecLayerInThrLayer", true);
		if(showSecView) {
			ImageTabScrollView tabScrollView = ((ImageTabScrollView)this.findViewById(R.id.tabScrollView));
			tabScrollView.loadTabs(folderId);
		} else {
			// Hides the whole tab layout rather than only the scroll view.
			this.findViewById(R.id.tabScrollViewLayout).setVisibility(View.GONE);
		}
	}
	
	public void loadThumbs(String folderId) {
		VerticalThumbsView thirdThumbsView = ((VerticalThumbsView)this.findViewById(R.id.thirdThumbsView));
		thirdThumbsView.loadThumbs(folderId);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mainview, menu);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every show so it matches the offline state; state 2 shows the
		// normal menu, so the next press of the offline item selects again.
		menu.clear();
		if(offline != Constants.OFFLINE_SELECTING) {
			getMenuInflater().inflate(R.menu.mainview, menu);
		} else {
			getMenuInflater().inflate(R.menu.mainview_offline, menu);
		} 
	    return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onBackPressed() {
		// Back while selecting only leaves selection mode and clears the marks; the activity stays
		// open.
		if(offline == Constants.OFFLINE_SELECTING) {
			offline = Constants.OFFLINE_NO;
			VerticalThumbsView thirdThumbsView = ((VerticalThumbsView)this.findViewById(R.id.thirdThumbsView));
			thirdThumbsView.clearOffline();
		} else {
			// InteractionHandler is told about the exit before the activity closes.
			InteractionHandler.getInstance().exitThirdLayer();
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class handles items first; only items it does not consume reach the switch.
		if(super.onOptionsItemSelected(item)) {
			return true;
		}
		boolean result = true;
		switch (item.getItemId()) {
		
		case R.id.menu_offline:
			// first press enters offline selection, second press downloads the selection
			if(offline == Constants.OFFLINE_SELECTING) {
			   // From selecting, a press starts the download of the marked thumbnails; from any
			   // other state, including downloading, it starts a new selection.
			   offline = Constants.OFFLINE_DOWNLOADING;
			   VerticalThumbsView thirdThumbsView = ((VerticalThumbsView)this.findViewById(R.id.thirdThumbsView));
			   thirdThumbsView.downloadOfflines();
            } else {
			   offline = Constants.OFFLINE_SELECTING;
			   VerticalThumbsView thirdThumbsView = ((VerticalThumbsView)this.findViewById(R.id.thirdThumbsView));
			   thirdThumbsView.setOffline();
            }
			break;
		default:
			// Unknown items return false so the platform can handle them.
			result = false;
		}
		return result;
	}
	
}
