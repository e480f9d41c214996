/*
 * Adapts ZTHotThreadData thread summaries to rows inflated from listview_item_posts1, showing the
 * title, the author with a date, and the reply count. VHMore holders look up the row views in
 * fillComponent and write an item into them in fillContent, so the lookup must come first. isExist
 * tests whether a thread is already among the items.
 */
package com.garvatro.bbs.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garvatro.bbs.R;
import com.garvatro.bbs.common.Common;
import com.garvatro.bbs.http.ZTHotThread.ZTHotThreadData;

public class PostAdapter extends VHAdapter {

	public PostAdapter(Activity inContext) {
		super(inContext);
	}

	@Override
	protected View createItemView(int position) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		return inflater.inflate(R.layout.listview_item_posts1, null);
	}
	
	/**
	 * A thread matches only when both fid and tid are equal; a null item list gives false. Every
	 * item must be a ZTHotThreadData.
	 */
	public boolean isExist(ZTHotThreadData data){
		if(mItems!=null){
			int len = mItems.size();
			for (int i = 0; i < len; ++i) {
				ZTHotThreadData tmpData = (ZTHotThreadData)mItems.get(i);
				if(tmpData.fid == data.fid && tmpData.tid == data.tid){
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected VH createViewHolder(int position) {
		return new VHMore();
	}
	
	private class VHMore extends VH{
		public TextView title;
		public TextView author_time;
		public TextView replynum;

		@Override
		public void fillComponent(View itemview, int position) {
			if (itemview != null) {
				title = (TextView) itemview.findViewById(R.id.posts_list_item_title);
				author_time = (TextView) itemview.findViewById(R.id.posts_list_item_author_time);
				replynum = (TextView) itemview.findViewById(R.id.posts_list_item_replynum);
			}
		}

		@Override
		public void fillContent(Object obj, int position) {
			if (obj != null && obj instanceof ZTHotThreadData) {
				ZTHotThreadData data = (ZTHotThreadData) obj;
				title.setText(data.subject);
				// The author and the date converted from dbdateline are joined by one space.
				author_time.setText(data.author+" "+Common.changeTime2Date(data.dbdateline));
				// The reply count is followed by a fixed label, e.g. 12 replies shows "12"
				// directly followed by the label.
				replynum.setText(String.valueOf(data.replies)+"回应");
			}
		}

	}

}
