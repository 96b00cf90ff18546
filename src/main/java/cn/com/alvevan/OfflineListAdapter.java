/*
 * Binds a list of map rows, each with keys such as icon, alias, id, canOffline, checked and
 * offline, to catalog row views for the portrait activity. The mode is fixed at construction:
 * download mode shows checkboxes for report rows and delete buttons for already offline ones,
 * while browse mode shows arrows for folders and a marker for offline reports. Listeners write
 * changes back into the row maps, and a delete calls the activity's deleteOfflinePage. During a
 * download, setItemDownloading starts a loading animation on a row view and removeItemDownloading
 * clears it.
 */
package cn.com.alvevan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class OfflineListAdapter extends BaseAdapter {

	public OfflineListAdapter(MainViewPortraitActivity context, ArrayList<HashMap<String, Object>> dataList, boolean download) {
		super();
		this.context = context;
		this.dataList = dataList;
		this.download = download;
	}
	
	/**
	 * The same map objects are shared with the caller, and the checkbox and delete listeners
	 * mutate them.
	 */
	private ArrayList<HashMap<String, Object>> dataList;                      
	private MainViewPortraitActivity context;    
	private boolean download;
	
	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are bound only when a new view is inflated, so a recycled convertView that shows
		// another row, with its icon, title, state and listeners, is not reused.
		final HashMap<String, Object> row = this.dataList.get(position);
		// The tag is the row map itself, compared by identity, so a recycled view is kept only if
		// it was bound to this exact map.
		if(convertView == null || convertView.getTag() != row) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.catalognode, null);
			convertView.setTag(row);
			
			ImageView imageView = (ImageView)convertView.findViewById(R.id.nodeimg);
		
			// Every row needs an Integer icon, because unboxing a missing value throws; the icon
			// also decides whether the row is a report (page) or a folder.
			int icon = (Integer)row.get("icon");
            imageView.setImageResource(icon);
            
            TextView text = (TextView)convertView.findViewById(R.id.nodetitle);
            text.setText((String)row.get("alias"));
            
            if(this.download) {//离线报表下载
            	convertView.findViewById(R.id.nodeoffline).setVisibility(View.GONE);
            	
            	if(icon == R.drawable.page) {//仅对报表处理
	            	final CheckBox checkbox = (CheckBox)convertView.findViewById(R.id.nodechecked);
	            	checkbox.setVisibility(View.VISIBLE);
	            	
	            	// A Boolean canOffline must be present; a disabled checkbox stays visible with
	            	// a gray background.
	            	if(!(Boolean)row.get("canOffline")) {
	            		checkbox.setEnabled(false);
	            		checkbox.setBackgroundColor(this.context.getResources().getColor(R.color.gray));
	            	}
            	
	            	// A missing checked key counts as unchecked; values stored by the listener
	            	// autobox to Boolean.TRUE, so the identity test matches them.
	            	checkbox.setChecked(row.get("checked") == Boolean.TRUE);
	            	//要保存每行的选中状态，如果设置监听器，则更新行记录中的选中状态属性
	    			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    				@Override
	    				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    					//把当前复选框选择状态的值保存到map中
	    					row.put("checked", isChecked);
	    				}  
	    		    });
	    			
	    			if((Boolean)row.get("offline")) {//已经离线同步过
	    				Button delBtn = (Button)convertView.findViewById(R.id.nodedel);
	    				delBtn.setVisibility(View.VISIBLE);
	    				delBtn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The offline flag is cleared before the activity deletes by id,
								// so a later rebind does not show the delete button again.
								v.setVisibility(View.GONE);
								//标识已经删除过
	    						row.put("offline", false);
								context.deleteOfflinePage((String)row.get("id"));
								
							}
	    					
	    				});
	    			}
            	} else {
            		// Non-report rows in download mode keep the checkbox with its layout
            		// visibility, but it cannot be ticked.
            		convertView.findViewById(R.id.nodechecked).setEnabled(false);
            	}
            } else {//正常浏览，禁用sauare多选框，对离线报表进一步标识
            	// INVISIBLE rather than GONE keeps the checkbox's space, so titles stay aligned
            	// across rows.
            	convertView.findViewById(R.id.nodechecked).setVisibility(View.INVISIBLE);
            	ImageView rightImage = (ImageView)convertView.findViewById(R.id.nodeoffline);
            	if(icon == R.drawable.folder) { //目录显示右箭头
            		rightImage.setImageResource(R.drawable.disclosure_indicator);
            	} else {
            		// Non-folder rows need a Boolean offline; only offline ones keep the right
            		// image from the layout visible.
            		Boolean offline = (Boolean)row.get("offline");
					if(!offline) {
						rightImage.setVisibility(View.INVISIBLE);
					}
            	}
            }
		}
		
		return convertView;
	}
	
	/**
	 * Changes only the child views currently attached to the ListView; rows inflated later are
	 * bound from their maps as usual.
	 */
	public void setDownloading(ListView catalogList) {
		for(int i = 0; i < catalogList.getChildCount(); ++ i) {
			View view = catalogList.getChildAt(i); 
			view.findViewById(R.id.nodechecked).setEnabled(false);
			view.findViewById(R.id.nodedel).setVisibility(View.GONE);
		}
	}
	
	public void setItemDownloading(View item) {
		// A row scrolled off screen has no view to mark.
		if(item == null) {
			return;
		}
		// Swaps the checkbox for a spinning downloading icon in the right image.
		item.findViewById(R.id.nodechecked).setVisibility(View.INVISIBLE);
		ImageView rightImage = (ImageView)item.findViewById(R.id.nodeoffline);
		rightImage.setVisibility(View.VISIBLE);
		rightImage.setImageResource(R.drawable.downloading_fg);

    	Animation anim = AnimationUtils.loadAnimation(item.getContext(), R.anim.loading);
    	rightImage.startAnimation(anim);
	}
	
	public void removeItemDownloading(View item, boolean success) {
		if(item == null) {
			return;
		}
    	ImageView rightImage = (ImageView)item.findViewById(R.id.nodeoffline);
    	rightImage.clearAnimation();
    	// On failure the icon is hidden; on success the spinner becomes a check mark.
    	if(!success) {
    		rightImage.setVisibility(View.INVISIBLE);
    	} else {
    		rightImage.setImageResource(R.drawable.check_icon);
    	}
	}
}
