/*
 * Shows one name per row for a friend list. Each item is expected to be a ZTFriendData, and its
 * username is the only field displayed. Rows are built and recycled through VHAdapter's holder
 * scheme.
 */
package com.garvatro.bbs.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garvatro.bbs.R;
import com.garvatro.bbs.http.ZTFriend.ZTFriendData;

/**
 * 站内好友列表适配器
 */
public class FriendAdapter extends VHAdapter {

	public FriendAdapter(Activity inContext) {
		super(inContext);
	}

	@Override
	protected View createItemView(int position) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.listview_item_friend, null);
	}

	@Override
	protected VH createViewHolder(int position) {
		return new VHMore();
	}

	private class VHMore extends VH {
		public TextView name;

		@Override
		public void fillComponent(View itemview, int position) {
			if (itemview != null) {
				name = (TextView) itemview.findViewById(R.id.friend_list_item_name);
			}
		}

		@Override
		public void fillContent(Object obj, int position) {
			// Null items, or items of any other class, leave the name as the row last showed it.
			if (obj != null && obj instanceof ZTFriendData) {
				name.setText(((ZTFriendData) obj).username);
			}
		}
	}
}
