/*
 * Fetches hot forums with a GET and turns the Variables array named data into ZTHotForumData
 * entries in mItems, replacing any earlier entries.
 */
package com.garvatro.bbs.http;

import com.garvatro.bbs.json.JSONObjectProxy;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ZTHotForum extends ZModelTask {
	public ZTHotForum() {
		module = "hotforum";
		mMethod = HTTP_GET;
	}
	
	@Override
	public void putUrlSubjoins() {
		putUrlSubjoin("mobile", mobile);
		putUrlSubjoin("version", version);
		putUrlSubjoin("module", module);
	}
	
	public static class ZTHotForumData {
		/**
		 * parseData here never sets _did or _dtime, so they stay 0.
		 */
		public int _did;
		public long _dtime;
		public int fid;
		public String name;
		public int threads;
		public int posts;
		public int todayposts;
		public String lastpost = null;
	}
	public ArrayList<Object> mItems;
	
	@Override
	public void parseData(JSONObjectProxy data) throws JSONException {
		// If data is absent, mItems keeps its previous contents.
		JSONArray list = data.getJSONArrayOrNull("data");
		if (null != list) {
			if (mItems == null) {
				mItems = new ArrayList<Object>();
			} else {
				mItems.clear();
			}
			
			for (int i = 0, n = list.length(); i < n; ++i) {
				JSONObjectProxy _jsonData = new JSONObjectProxy(list.getJSONObject(i));
				ZTHotForumData _data = new ZTHotForumData();
				// fid, name, threads, posts and todayposts are required, and a missing one throws
				// out of parseData, leaving mItems partly filled. lastpost is optional and becomes
				// null when absent.
				_data.fid = _jsonData.getInt("fid");
				_data.name = _jsonData.getString("name");
				_data.threads = _jsonData.getInt("threads");
				_data.posts = _jsonData.getInt("posts");
				_data.todayposts = _jsonData.getInt("todayposts");
				try {
					_data.lastpost = _jsonData.getString("lastpost");
				} catch (Exception e) {
					_data.lastpost = null;
				}

				mItems.add(_data);
			}
		}
	}
}
