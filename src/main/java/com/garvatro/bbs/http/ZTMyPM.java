/*
 * Serves two views of private messages with one GET task, chosen by touid. With touid 0 it fetches
 * the member's conversation list. With a positive touid it adds subop and touid to fetch the
 * messages exchanged with that user. parseData checks touid again to decide which keys each entry
 * must have, so touid must not change between sending the request and parsing its reply.
 */
package com.garvatro.bbs.http;

import com.garvatro.bbs.json.JSONObjectProxy;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ZTMyPM extends ZModelTask {
    /**
     * One row of either view. List rows fill the conversation fields such as plid, isnew, pmnum
     * and the last-author fields, while view rows fill the message fields including author. Fields
     * a view does not read stay 0 or null.
     */
    public static class ZTMyPMData {
        public int plid;
        public int isnew;
        public int pmnum;
        public long lastupdate;
        public long lastdateline;
        public int authorid;
        public int pmtype;
        public String subject;
        public int members;
        public long dateline;
        public int touid;
        public int pmid;
        public int msgtoid;
        public String tousername;

        public int lastauthorid;
        public String lastauthor;
        public String lastsummary;

        public int msgfromid;
        public String msgfrom;
        public String message;

        public String author;
    }
    public ArrayList<Object> mItems;
    String subop = "view";
    /**
     * 0 selects the conversation list, and a positive uid selects the conversation with that user.
     */
    public int touid = 0;
    /**
     * Overwritten by each parsed entry, so after a parse it is the last entry's pmid. An empty or
     * absent list leaves it unchanged.
     */
    public int pmid;
    public ZTMyPM() {
        module = "mypm";
        mMethod = "GET";
    }
    @Override
    public void putUrlSubjoins() {
        putUrlSubjoin("mobile", mobile);
        putUrlSubjoin("version", version);
        putUrlSubjoin("module", module);
        // subop is always "view" and is sent only together with a positive touid.
        if (0 < touid) {
            putUrlSubjoin("subop", subop);
            putUrlSubjoin("touid", touid);
        }
        // page is sent in both views.
        putUrlSubjoin("page", page);
    }

    @Override
    public void parseData(JSONObjectProxy data) throws JSONException {
        // Optional count. When it is absent, calculatePage is not called.
        try {
            int count = data.getInt("count");
            calculatePage(count);
        } catch (Exception e) {
            // ignore
        }
        JSONArray _arr = data.getJSONArrayOrNull("list");
        if (_arr != null) {
            if (null == mItems)
                mItems = new ArrayList<Object>();
            else
                mItems.clear();
            int n = _arr.length();
            for (int i=0; i < n; ++i) {
                JSONObjectProxy _jsonData = new JSONObjectProxy(_arr.getJSONObject(i));
                ZTMyPMData _data = new ZTMyPMData();
                // List view: the keys up to tousername are required. The last-author and message
                // keys after it may be missing, and then they keep their defaults.
                if (0 == touid) {
                    _data.plid = _jsonData.getInt("plid");
                    _data.isnew = _jsonData.getInt("isnew");
                    _data.pmnum = _jsonData.getInt("pmnum");
                    _data.lastupdate = _jsonData.getLong("lastupdate");
                    _data.lastdateline = _jsonData.getLong("lastdateline");
                    _data.authorid = _jsonData.getInt("authorid");
                    _data.pmtype = _jsonData.getInt("pmtype");
                    _data.subject = _jsonData.getString("subject");
                    _data.members = _jsonData.getInt("members");
                    _data.dateline = _jsonData.getLong("dateline");
                    _data.touid = _jsonData.getInt("touid");
                    _data.pmid = _jsonData.getInt("pmid");
                    _data.msgtoid = _jsonData.getInt("msgtoid");
                    _data.tousername = _jsonData.getString("tousername");
                    // Each optional key has its own try, so one missing key does not skip the ones
                    // after it.
                    try {
                        _data.lastauthorid = _jsonData.getInt("lastauthorid");
                    } catch (Exception e) {
                        // ignore
                    }
                    try {
                        _data.lastauthor = _jsonData.getString("lastauthor");
                    } catch (Exception e) {
                        // ignore
                    }
                    try {
                        _data.lastsummary = _jsonData.getString("lastsummary");
                    } catch (Exception e) {
                        // ignore
                    }
                    try {
                        _data.msgfromid = _jsonData.getInt("msgfromid");
                    } catch (Exception e) {
                        // ignore
                    }
                    try {
                        _data.msgfrom = _jsonData.getString("msgfrom");
                    } catch (Exception e) {
                        // ignore
                    }
                    try {
                        _data.message = _jsonData.getString("message");
                    } catch (Exception e) {
                        // ignore
                    }
                } else {
                    // Conversation view: every key read here is required. isnew, pmnum,
                    // lastupdate, lastdateline, tousername and the last-author fields stay at
                    // their defaults.
                    _data.plid = _jsonData.getInt("plid");
                    _data.authorid = _jsonData.getInt("authorid");
                    _data.pmtype = _jsonData.getInt("pmtype");
                    _data.subject = _jsonData.getString("subject");
                    _data.members = _jsonData.getInt("members");
                    _data.dateline = _jsonData.getLong("dateline");
                    _data.pmid = _jsonData.getInt("pmid");
                    _data.message = _jsonData.getString("message");

                    _data.touid = _jsonData.getInt("touid");
                    _data.author = _jsonData.getString("author");
                    _data.msgfromid = _jsonData.getInt("msgfromid");
                    _data.msgfrom = _jsonData.getString("msgfrom");
                    _data.msgtoid = _jsonData.getInt("msgtoid");
                }
                // Example: entries with pmid 11, 12 and 15 leave pmid at 15.
                pmid = _data.pmid;
                mItems.add(_data);
            }
        }
    }

}
