/*
 * One list adapter for four kinds of saved items, where mType chooses which data class a row
 * expects and which fields fill its title and subtitle. Types 1 and 2 take ZTHotThreadData, type 3
 * ZTHotForumData and type 4 ZTFavThreadData. Rows are built and recycled through VHAdapter's
 * holders.
 */
package com.garvatro.bbs.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garvatro.bbs.R;
import com.garvatro.bbs.common.Common;
import com.garvatro.bbs.http.ZTHotForum.ZTHotForumData;
import com.garvatro.bbs.http.ZTHotThread.ZTHotThreadData;
import com.garvatro.bbs.http.ZTMyFavThread.ZTFavThreadData;

/**
 * 收藏和历史列表适配器
 * type: 1 本地帖子收藏, 2 浏览历史, 3 版面收藏, 4 网络收藏
 */
public class FavOrHistoryAdapter extends VHAdapter {
	private int mType;

	public FavOrHistoryAdapter(Activity inContext, int type) {
		super(inContext);
		mType = type;
	}

	@Override
	protected View createItemView(int position) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.listview_item_fav, null);
	}

	@Override
	protected VH createViewHolder(int position) {
		return new VHMore();
	}

	private class VHMore extends VH {
		public TextView title;
		public TextView subtitle;

		@Override
		public void fillComponent(View itemview, int position) {
			if (itemview != null) {
				title = (TextView) itemview.findViewById(R.id.fav_list_item_title);
				subtitle = (TextView) itemview.findViewById(R.id.fav_list_item_subtitle);
			}
		}

		@Override
		public void fillContent(Object obj, int position) {
			if (obj == null)
				return;
			// An item is drawn only when both mType and the item's class match a branch; any other
			// pairing sets neither text.
			if ((mType == 1 || mType == 2) && obj instanceof ZTHotThreadData) {
				ZTHotThreadData data = (ZTHotThreadData) obj;
				title.setText(data.subject);
				// _dtime is saved by DataBase from System.currentTimeMillis, so it is divided by
				// 1000 into the unit that dateline values are passed in. For example, 5000 ms
				// becomes 5.
				subtitle.setText(data.author + " " + Common.changeTime2Date(data._dtime / 1000));
			} else if (mType == 3 && obj instanceof ZTHotForumData) {
				ZTHotForumData data = (ZTHotForumData) obj;
				title.setText(data.name);
				subtitle.setText("");
			} else if (mType == 4 && obj instanceof ZTFavThreadData) {
				ZTFavThreadData data = (ZTFavThreadData) obj;
				title.setText(data.title);
				subtitle.setText(Common.changeTime2Date(data.dateline));
			}
		}
	}
}
