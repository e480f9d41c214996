/*
 * Fetches one page of the member's favourite threads with a GET. It stores each entry of the
 * reply's list array as a ZTFavThreadData in mItems. The reply's count, when present, drives
 * calculatePage, while every field of each list entry is required.
 */
package com.garvatro.bbs.http;

import com.garvatro.bbs.json.JSONObjectProxy;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ZTMyFavThread extends ZModelTask {
    /**
     * One favourite entry. Each field is read from the key of the same name.
     */
    public static class ZTFavThreadData {
        public int favid;
        public int uid;
        public int id;
        public String idtype;
        public int spaceuid;
        public String title;
        public String description;
        /**
         * Unlike the thread records, dateline is kept as a number here.
         */
        public long dateline;
        public String icon;
        public String url;
    }
    public ArrayList<Object> mItems;
    public ZTMyFavThread() {
        module = "myfavthread";
        mMethod = "GET";
    }
    @Override
    public void putUrlSubjoins() {
        putUrlSubjoin("mobile", mobile);
        putUrlSubjoin("version", version);
        putUrlSubjoin("module", module);
        putUrlSubjoin("page", page);
    }

    @Override
    public void parseData(JSONObjectProxy data) throws JSONException {
        // count is optional. If it is missing, calculatePage is skipped for this reply.
        try {
            int count = data.getInt("count");
            calculatePage(count);
        } catch (Exception e) {
            // ignore
        }
        // A reply without a list leaves mItems unchanged. Otherwise mItems is reset before it is
        // filled.
        JSONArray _arr = data.getJSONArrayOrNull("list");
        if (_arr != null) {
            if (null == mItems)
                mItems = new ArrayList<Object>();
            else
                mItems.clear();
            int n = _arr.length();
            for (int i=0; i < n; ++i) {
                JSONObjectProxy _jsonData = new JSONObjectProxy(_arr.getJSONObject(i));
                ZTFavThreadData _data = new ZTFavThreadData();
                // An exception at any field leaves parseData with mItems holding only the entries
                // read so far.
                _data.favid = _jsonData.getInt("favid");
                _data.uid = _jsonData.getInt("uid");
                _data.id = _jsonData.getInt("id");
                _data.idtype = _jsonData.getString("idtype");
                _data.spaceuid = _jsonData.getInt("spaceuid");
                _data.title = _jsonData.getString("title");
                _data.description = _jsonData.getString("description");
                _data.dateline = _jsonData.getLong("dateline");
                _data.icon = _jsonData.getString("icon");
                _data.url = _jsonData.getString("url");
                mItems.add(_data);
            }
        }
    }

}
