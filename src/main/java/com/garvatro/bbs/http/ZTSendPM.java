/*
 * Sends a private message to touid with one object over two requests. With no message set, the GET
 * carries only touid. setMessage switches to POST, which adds pmid and pmsubmit to the query and
 * puts message, formhash and mobiletype 2 in the body. parseData clears messagestr and messageval
 * when a GET brought a formhash or when the reply has a positive pmid, and keeps that pmid for the
 * next send.
 */
package com.garvatro.bbs.http;

import android.text.TextUtils;

import com.garvatro.bbs.json.JSONObjectProxy;

import java.util.ArrayList;

import org.json.JSONException;

public class ZTSendPM extends ZModelTask {
    public ArrayList<Object> mItems;
    public int touid = 0; // 用户uid
    /**
     * 0 until a reply supplies a pmid, and clearMessage sets it back to 0.
     */
    public int pmid = 0; // 回复id
    public String message; // 回复内容
    String pmsubmit = "yes";
    public ZTSendPM() {
        module = "sendpm";
        mMethod = "GET";
    }
    public void setMessage(String _message) {
        message = _message;
        mMethod = "POST";
    }
    public void clearMessage() {
        pmid = 0;
        message = null;
        mMethod = "GET";
    }
    @Override
    public void putBodys() {
        putBody("message", message);
        putBody("formhash", formhash);
        putBody("mobiletype", 2);
    }

    @Override
    public void putUrlSubjoins() {
        putUrlSubjoin("mobile", mobile);
        putUrlSubjoin("version", version);
        putUrlSubjoin("module", module);
        putUrlSubjoin("touid", touid);
        // pmid and pmsubmit depend on whether a message is set, not on the method.
        if (!TextUtils.isEmpty(message)) {
            putUrlSubjoin("pmid", pmid);
            putUrlSubjoin("pmsubmit", pmsubmit);
        }
    }

    @Override
    public void parseData(JSONObjectProxy data) throws JSONException {
        // Tested before pmid is read from this reply, so it also applies to a POST sent while pmid
        // is still 0.
        if (0 == pmid) {
            // GET
            if (!TextUtils.isEmpty(formhash)) {
                messageval = null;
                messagestr = null;
            }
        }
        try {
            // A reply without pmid leaves the earlier value in place.
            pmid = data.getInt("pmid");
            if (0 < pmid) {
                messageval = null;
                messagestr = null;
            }
        } catch (Exception e) {
            // ignore
        }
    }

}
