/*
 * Posts a request to favorite the item whose id is set in the public field. The body carries
 * formhash, and the query carries id and favoritesubmit=yes. Success is judged through
 * responseSuccess once the Variables section parses.
 */
package com.garvatro.bbs.http;

import com.garvatro.bbs.json.JSONObjectProxy;

import java.util.ArrayList;

import org.json.JSONException;

public class ZTFavThread extends ZModelTask {
	public ZTFavThread() {
		module = "favthread";
		mMethod = HTTP_POST;
	}
	
	String favoritesubmit = "yes";
	public int id;
	
	@Override
	public void putBodys() {
		// formhash is null unless a caller sets it or an earlier parse on this instance filled it.
		// Even a null value is added as a pair.
		putBody("formhash", formhash);
	}
	
	@Override
	public void putUrlSubjoins() {
		putUrlSubjoin("mobile", mobile);
		putUrlSubjoin("version", version);
		putUrlSubjoin("module", module);
		
		putUrlSubjoin("id", id);
		putUrlSubjoin("favoritesubmit", favoritesubmit);
	}
	
	public static class ZTFavThreadData {
		public int favid;
		public int spaceuid;
		public int uid;
		public String idtype;
		public int id;
		public String title;
		public String description;
		public String url;
		public String icon;
		public long dateline;
	}
	public ArrayList<Object> mItems;
	
	@Override
	public void parseData(JSONObjectProxy data) throws JSONException {
		// A parsed Variables section counts as success, so any server message is dropped
		messageval = null;
		messagestr = null;
	}
}
