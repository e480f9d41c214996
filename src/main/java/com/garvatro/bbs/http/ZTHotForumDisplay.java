/*
 * Requests one page of a forum's thread list and fills two kinds of state: summary fields for the
 * forum and the viewing member's group, and mItems with one ZTHotThread.ZTHotThreadData per listed
 * thread. putUrlSubjoins builds the GET query from fid, page, size and orderby. parseData reads
 * the reply, passes the forum's thread count to calculatePage and rebuilds mItems. The forum and
 * group blocks are optional, so a missing or malformed one is skipped and the parse goes on.
 */
package com.garvatro.bbs.http;

import com.garvatro.bbs.json.JSONObjectProxy;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ZTHotForumDisplay extends ZModelTask {

    public static String toplist = "toplist";
    public static String forumdisplay = "forumdisplay";

    /**
     * Reused across calls. It is cleared and refilled when a reply has a thread list, and left as
     * it was when the reply has none.
     */
    public ArrayList<Object> mItems;
    /*
    * 	forum	array
	fid	0	数字	版块ID
	fup	1	数字	上级版块ID
	name	3	字符串	版块名称
	posts	23		帖子数量
	autoclose	0	数字	版块主题自动关闭时间
	password	0	数字	版块密码
	threads	23	数字	主题数
    * */
    public int forum_fid;
    public int forum_fup;
    public String forum_name;
    public int forum_posts;
    public int forum_autoclose;
    public int forum_password;
    public int forum_threads;
    /*
    * group	array
	groupid	6	数字	会员组ID
	grouptitle	管理员	字符串	会员组名称

    * */
    public int group_groupid;
    public String group_grouptitle;
    /**
     * Forum to list. It is sent as 0 until a caller sets it.
     */
    public int fid = 0;
    /**
     * Sort key sent as orderby.
     */
    public String orderby = "dateline";

    public ZTHotForumDisplay() {
        module = "forumdisplay";
        mMethod = "GET";
    }

    /**
     * Replaces the module query value, which the constructor sets to "forumdisplay".
     */
    public void setModule(String _module) {
        module = _module;
    }

    @Override
    public void putUrlSubjoins() {
        putUrlSubjoin("mobile", mobile);
        putUrlSubjoin("version", version);
        putUrlSubjoin("module", module);
        putUrlSubjoin("fid", fid);
        putUrlSubjoin("page", page);
        // The page size goes out under the key "tpp".
        putUrlSubjoin("tpp", size);
        putUrlSubjoin("orderby", orderby);
    }

    @Override
    public void parseData(JSONObjectProxy data) throws JSONException {
        // All forum fields share one try. A failure at any field leaves the earlier fields
        // assigned, the later ones at their previous values, and forum_threads forced to 0.
        try {
            JSONObjectProxy forumJson = new JSONObjectProxy(data.getString("forum"));
            forum_fid = forumJson.getInt("fid");
            forum_fup = forumJson.getInt("fup");
            forum_name = forumJson.getString("name");
            forum_posts = forumJson.getInt("posts");
            forum_autoclose = forumJson.getInt("autoclose");
            forum_password = forumJson.getInt("password");
            forum_threads = forumJson.getInt("threads");
        } catch (Exception e) {
            // ignore
            forum_threads = 0;
        }
        try {
            JSONObjectProxy _jsonObject = new JSONObjectProxy(data.getString("group"));
            group_groupid = _jsonObject.getInt("groupid");
            group_grouptitle = _jsonObject.getString("grouptitle");
        } catch (Exception e) {
            // ignore
        }
        // Runs after the forum block, so a forum block that failed pages against 0 threads.
        calculatePage(forum_threads);
        // When this yields null, the previous mItems stay in place.
        JSONArray _arr = data.getJSONArrayOrNull("forum_threadlist");
        if (_arr != null) {
            if (null == mItems)
                mItems = new ArrayList<Object>();
            else
                mItems.clear();
            int n = _arr.length();
            for (int i=0; i < n; ++i) {
                JSONObjectProxy _jsonData = new JSONObjectProxy(_arr.getJSONObject(i));
                ZTHotThread.ZTHotThreadData _data = new ZTHotThread.ZTHotThreadData();
                // tid, author, subject and the other unguarded fields are required. An exception
                // from one of them leaves parseData, and mItems then holds only the threads read
                // before it.
                _data.tid = _jsonData.getInt("tid");
                // fid, readperm, dbdateline and dblastpost may be missing, and each falls back to
                // 0 on its own.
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
                try {
                    _data.dbdateline = _jsonData.getLong("dbdateline");
                } catch (Exception e) {
                    _data.dbdateline = 0;
                }
                try {
                    _data.dblastpost = _jsonData.getLong("dblastpost");
                } catch (Exception e) {
                    _data.dblastpost = 0;
                }
                mItems.add(_data);
            }
        }
    }
}
