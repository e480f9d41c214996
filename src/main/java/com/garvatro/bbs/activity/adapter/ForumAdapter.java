/*
 * Lists forums with their thread, post and today's post counts. Each row's collect button saves
 * that forum to the local database through DataBase.iFavForum and reports the outcome as a short
 * message.
 */
package com.garvatro.bbs.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garvatro.bbs.BaseApplication;
import com.garvatro.bbs.R;
import com.garvatro.bbs.db.DataBase;
import com.garvatro.bbs.http.ZTHotForum.ZTHotForumData;

/**
 * 论坛版面列表适配器，每行带收藏按钮
 */
public class ForumAdapter extends VHAdapter {

	public ForumAdapter(Activity inContext) {
		super(inContext);
	}

	@Override
	protected View createItemView(int position) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.listview_item_forum, null);
	}

	@Override
	protected VH createViewHolder(int position) {
		return new VHMore();
	}

	private class VHMore extends VH {
		public TextView name;
		public TextView counts;
		public Button collect;
		/**
		 * The forum last bound to this holder. The button's listener is made once per row view and
		 * reads this field at click time, so a recycled row collects the forum it now shows.
		 */
		private ZTHotForumData mData;

		@Override
		public void fillComponent(View itemview, int position) {
			if (itemview != null) {
				name = (TextView) itemview.findViewById(R.id.forum_list_item_name);
				counts = (TextView) itemview.findViewById(R.id.forum_list_item_counts);
				collect = (Button) itemview.findViewById(R.id.forum_list_item_collect);
				// A focusable button inside a ListView row would take focus from the row and stop
				// item clicks, so it is made non-focusable.
				collect.setFocusable(false);
				collect.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clicks before any data is bound do nothing.
						if (mData == null)
							return;
						int ret = DataBase.getInst().iFavForum(mData);
						// The codes are iFavForum's: 0 saved, -1 insert failed, -2 database could
						// not open, -3 this fid is already stored.
						if (0 == ret) {
							BaseApplication.showMsg("收藏成功");
						} else if (-1 == ret) {
							BaseApplication.showMsg("数据保存异常");
						} else if (-2 == ret) {
							BaseApplication.showMsg("数据打开失败");
						} else if (-3 == ret) {
							BaseApplication.showMsg("此版面已经收藏");
						}
					}
				});
			}
		}

		@Override
		public void fillContent(Object obj, int position) {
			if (obj != null && obj instanceof ZTHotForumData) {
				mData = (ZTHotForumData) obj;
				name.setText(mData.name);
				counts.setText("主题:" + mData.threads + "  帖数:" + mData.posts + "  今日:" + mData.todayposts);
			}
		}
	}
}
