/*
 * Posts a new thread with a subject and message to forum fid. putBodys and putUrlSubjoins branch
 * on isSecureModule, so which parameters go out depends only on module. A post counts as
 * successful when the operation code is RCODE_OK and neither messagestr nor messageval is set.
 * parseData clears both when the reply has a positive pid.
 */
package com.garvatro.bbs.http;

import android.text.TextUtils;

import com.garvatro.bbs.json.JSONObjectProxy;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Two-phase new-thread post. The secure module GET comes first; the caller then sets the formhash it
 * brought, which turns the same object into a newthread POST.
 */
public class ZTNewThread extends ZModelTask {
    public static String MODULE_SECURE = "secure";
    public static String MODULE_NEWTHREAD = "newthread";
    int allownoticeauthor = 1;  // 通知作者
    public String message; // 回复内容
    public int mobiletype = 2; // 手机类型
    public String subject;
    String type = "post";
    public int fid;
    String topicsubmit = "yes";
    public ArrayList<Object> mItems;

    public ZTNewThread() {
        module = MODULE_SECURE;
        mMethod = "GET";
    }
    /**
     * Compares against MODULE_SECURE by value.
     */
    public boolean isSecureModule() {
        return module.equals(MODULE_SECURE) ? true :false;
    }
    /**
     * Changes only the module. mMethod and formhash keep the values setFormhash gave them.
     */
    public void setSecureModule() {
        module = MODULE_SECURE;
    }
    public void setFormhash(String _formhash) {
        // An empty or null formhash is ignored, and the object stays in the secure phase.
        if (!TextUtils.isEmpty(_formhash)) {
            formhash = _formhash;
            mMethod = "POST";
            module = MODULE_NEWTHREAD;
        }
    }
    @Override
    public void putBodys() {
        // The secure GET sends no body.
        if (!isSecureModule()) {
            putBody("message", message);
            putBody("allownoticeauthor", allownoticeauthor);
            putBody("formhash", formhash);
            putBody("subject", subject);
            putBody("mobiletype", mobiletype);
        }
    }

    @Override
    public void putUrlSubjoins() {
        putUrlSubjoin("mobile", mobile);
        putUrlSubjoin("version", version);
        putUrlSubjoin("module", module);
        if (isSecureModule()) {
            // type is always "post".
            putUrlSubjoin("type", type);
        } else {
            // fid and topicsubmit go in the query, while subject and message go in the body.
            putUrlSubjoin("topicsubmit", topicsubmit);
            putUrlSubjoin("fid", fid);
        }
    }

    @Override
    public boolean responseSuccess(){
        return RCODE_OK == mOpCode && TextUtils.isEmpty(messagestr) && TextUtils.isEmpty(messageval) ? true : false;
    }

    @Override
    public void parseData(JSONObjectProxy data) throws JSONException {
        // The secure reply only brings the formhash; the module stays secure until the caller sets it.
        if (!isSecureModule()) {
            // Both tid and pid are required in a newthread reply. A missing one throws before the
            // messages are cleared.
            int tid = data.getInt("tid");
            int pid = data.getInt("pid");
            // With pid above 0 both messages are cleared, which lets responseSuccess pass when the
            // code is RCODE_OK.
            if (0 < pid) {
                messageval = null;
                messagestr = null;
            }
        }
    }

}
