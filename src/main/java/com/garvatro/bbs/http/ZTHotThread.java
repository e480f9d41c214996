/*
 * Fetches the hot-thread list in a single GET that sends only mobile, version and module. It turns
 * the reply's data array into ZTHotThreadData entries in mItems. The same record type is also
 * filled by ZTHotForumDisplay's parser.
 */
package com.garvatro.bbs.http;

import com.garvatro.bbs.json.JSONObjectProxy;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ZTHotThread extends ZModelTask {
    /**
     * One thread row. Each field is read from the reply key of the same name, except _did and
     * _dtime, which neither parser here sets.
     */
    public static class ZTHotThreadData {
        public int tid;
        public int fid;
        public int readperm;
        public String author;
        public int authorid;
        public String subject;
        public String dateline;
        public String lastpost;
        public String lastposter;
        public int views;
        public int replies;
        public int attachment;

        public long dbdateline;
        public long dblastpost;

        public int _did;
        public long _dtime;
    }

    public ArrayList<Object> mItems;
    /**
     * Page size reported in the reply.
     */
    public int perpage;
    public ZTHotThread() {
        module = "hotthread";
        mMethod = "GET";
    }
    @Override
    public void putUrlSubjoins() {
        putUrlSubjoin("mobile", mobile);
        putUrlSubjoin("version", version);
        putUrlSubjoin("module", module);
    }

    @Override
    public void parseData(JSONObjectProxy data) throws JSONException {
        // Read before the list and without a guard, so a reply lacking perpage throws before
        // mItems is touched.
        perpage = data.getInt("perpage");
        JSONArray _arr = data.getJSONArrayOrNull("data");
        if (_arr != null) {
            // mItems is created on first use and cleared on later ones, so after a parse with a
            // data array it holds only that reply's threads.
            if (null == mItems)
                mItems = new ArrayList<Object>();
            else
                mItems.clear();
            int n = _arr.length();
            for (int i=0; i < n; ++i) {
                JSONObjectProxy _jsonData = new JSONObjectProxy(_arr.getJSONObject(i));
                ZTHotThreadData _data = new ZTHotThreadData();
                _data.tid = _jsonData.getInt("tid");
                // Only fid and readperm are optional here and default to 0. Unlike
                // ZTHotForumDisplay, this parser requires dbdateline and dblastpost.
                try {
                    _data.fid = _jsonData.getInt("fid");
                } catch (Exception e) {
                    _data.fid = 0;
                }
                try {
                    _data.readperm = _jsonData.getInt("readperm");
                } catch (Exception e) {
                    _data.readperm = 0;
                }
                _data.author = _jsonData.getString("author");
                _data.authorid = _jsonData.getInt("authorid");
                _data.subject = _jsonData.getString("subject");
                _data.dateline = _jsonData.getString("dateline");
                _data.lastpost = _jsonData.getString("lastpost");
                _data.lastposter = _jsonData.getString("lastposter");
                _data.views = _jsonData.getInt("views");
                _data.replies = _jsonData.getInt("replies");
                _data.attachment = _jsonData.getInt("attachment");
                _data.dbdateline = _jsonData.getLong("dbdateline");
                _data.dblastpost = _jsonData.getLong("dblastpost");
                mItems.add(_data);
            }
        }
    }

}
