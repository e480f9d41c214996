/*
 * Fetches the friend list with a GET whose query holds only mobile, version and module, then fills
 * mItems with ZTFriendData entries built from the Variables list.
 */
package com.garvatro.bbs.http;

import com.garvatro.bbs.json.JSONObjectProxy;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ZTFriend extends ZModelTask {
	public ZTFriend() {
		module = "friend";
		mMethod = HTTP_GET;
	}
	
	@Override
	public void putUrlSubjoins() {
		putUrlSubjoin("mobile", mobile);
		putUrlSubjoin("version", version);
		putUrlSubjoin("module", module);
	}
	
	public static class ZTFriendData {
		public int uid;
		public String username;
	}
	public ArrayList<Object> mItems;
	
	@Override
	public void parseData(JSONObjectProxy data) throws JSONException {
		// A missing count is ignored and leaves paging as it was. A missing list leaves the
		// previous mItems untouched.
		int count = 0;
		try {
			count = data.getInt("count");
			calculatePage(count);
		} catch (Exception e) { }
		
		JSONArray list = data.getJSONArrayOrNull("list");
		if (null != list) {		
			if (mItems == null) {
				mItems = new ArrayList<Object>();
			} else {
				mItems.clear();
			}
			
			// Each entry must have uid and username. A missing one throws out of parseData and
			// leaves mItems partly filled.
			for (int i = 0, n = list.length(); i < n; ++i) {
				JSONObjectProxy _jsonData = new JSONObjectProxy(list.getJSONObject(i));
				ZTFriendData _data = new ZTFriendData();
				_data.uid = _jsonData.getInt("uid");
				_data.username = _jsonData.getString("username");

				mItems.add(_data);
			}
		}
	}
}
