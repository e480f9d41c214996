/*
 * Fills a chat list from ZTMyPMData items. It picks one of two row layouts per message by whether
 * BaseApplication.isComeMsg says the message came from the other side, and names own messages "我".
 * isExist lets callers skip a message whose pmid is already listed.
 */
package com.garvatro.bbs.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garvatro.bbs.BaseApplication;
import com.garvatro.bbs.R;
import com.garvatro.bbs.common.Common;
import com.garvatro.bbs.http.ZTMyPM.ZTMyPMData;

/**
 * 聊天内容适配器，对方的消息在左，自己的在右
 */
public class CharAdapter extends VHAdapter {

	public CharAdapter(Activity inContext, String toun) {
		super(inContext);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		ZTMyPMData data = (ZTMyPMData) mItems.get(position);
		return BaseApplication.isComeMsg(data.msgfromid) ? 0 : 1;
	}

	@Override
	protected View createItemView(int position) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (getItemViewType(position) == 0) {
			return inflater.inflate(R.layout.listview_item_chat_from, null);
		}
		return inflater.inflate(R.layout.listview_item_chat_to, null);
	}

	/**
	 * Linear scan comparing pmid with ==, so each call costs one pass over all items; an empty
	 * list gives false.
	 */
	public boolean isExist(ZTMyPMData data) {
		int len = mItems.size();
		for (int i = 0; i < len; ++i) {
			if (((ZTMyPMData) mItems.get(i)).pmid == data.pmid) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected VH createViewHolder(int position) {
		return new VHMore();
	}

	private class VHMore extends VH {
		public TextView name;
		public TextView content;
		public TextView time;

		@Override
		public void fillComponent(View itemview, int position) {
			if (itemview != null) {
				name = (TextView) itemview.findViewById(R.id.chat_item_name);
				content = (TextView) itemview.findViewById(R.id.chat_item_content);
				time = (TextView) itemview.findViewById(R.id.chat_item_time);
			}
		}

		@Override
		public void fillContent(Object obj, int position) {
			if (obj != null && obj instanceof ZTMyPMData) {
				ZTMyPMData data = (ZTMyPMData) obj;
				if (BaseApplication.isComeMsg(data.msgfromid)) {
					name.setText(data.msgfrom);
				} else {
					name.setText("我");
				}
				// A null message shows as empty text. Otherwise the message is parsed as HTML, so
				// markup in the body renders instead of showing as tags.
				content.setText(data.message == null ? "" : Html.fromHtml(data.message));
				time.setText(Common.changeTime2Date(data.dateline));
			}
		}
	}
}
