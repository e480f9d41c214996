/*
 * Adapts a list of ZTMyPMData message summaries to rows inflated from listview_item_message. Each
 * row gets a VHMore holder: fillComponent looks up the row's views and fillContent writes one item
 * into them, so fillComponent must have run on a holder before fillContent. getPLID searches the
 * same items for a conversation id.
 */
package com.garvatro.bbs.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatro.bbs.BaseApplication;
import com.garvatro.bbs.R;
import com.garvatro.bbs.http.ZTMyPM.ZTMyPMData;

public class MessageAdapter extends VHAdapter {

	public MessageAdapter(Activity inContext) {
		super(inContext);
	}

	@Override
	protected View createItemView(int position) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		return inflater.inflate(R.layout.listview_item_message, null);
	}
	
	/**
	 * Returns the plid of the first item whose touid or msgtoid equals touid, or 0 when none
	 * match; e.g. items (touid 5, plid 11) and (msgtoid 7, plid 12) give 12 for touid 7. Every
	 * item must be a ZTMyPMData.
	 */
	public int getPLID(int touid){
		int ret = 0;
		int len = mItems.size();
		for (int i = 0; i < len; ++i) {
			ZTMyPMData data = (ZTMyPMData)mItems.get(i);
			if(data.touid == touid || data.msgtoid== touid){
				ret = data.plid;
				break;
			}
		}
		return ret;
	}

	@Override
	protected VH createViewHolder(int position) {
		return new VHMore();
	}
	
	private class VHMore extends VH{
		public ImageView icon;
	    public TextView name;
	    public TextView lastcontent;
	    public TextView datetime;

		@Override
		public void fillComponent(View itemview, int position) {
			if (itemview != null) {
				icon = (ImageView) itemview.findViewById(R.id.msg_list_item_icon);
		        name = (TextView) itemview.findViewById(R.id.msg_list_item_name);
		        lastcontent = (TextView) itemview.findViewById(R.id.msg_list_item_lastcontent);
		        datetime = (TextView) itemview.findViewById(R.id.msg_list_item_datetime);
			}
		}

		@Override
		public void fillContent(Object obj, int position) { 
			if (obj != null && obj instanceof ZTMyPMData) {
				ZTMyPMData data = (ZTMyPMData) obj;
				// When isComeMsg accepts the sender id the row shows the sender's name, otherwise
				// the recipient's.
				if(BaseApplication.isComeMsg(data.msgfromid)){
					name.setText(data.msgfrom);
				}else{
					name.setText(data.tousername);
				}
				lastcontent.setText(data.message);
			}
		}

	}

}
