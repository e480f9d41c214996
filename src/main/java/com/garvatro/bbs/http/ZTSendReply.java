package com.garvatro.bbs.http;

import android.text.TextUtils;

import com.garvatro.bbs.json.JSONObjectProxy;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * 发帖回复
 */
public class ZTSendReply extends ZModelTask {

    public static String MODULE_SECURE = "secure";
    public static String MODULE_SENDREPLY = "sendreply";

    public ArrayList<Object> mItems;

    /**
     * 请求参数 mobiletype
     */
    public int mobiletype = 2;
    String type = "post";
    /**
     * 请求参数replysubmit
     */
    String replysubmit = "yes";
    /**
     * 请求参数tid
     */
    public int tid;
    /**
     * 请求参数 message
     */
    public String message;

    String noticetrimstr;

    /**
     * Starts in the secure module with GET; the request switches to sendreply and POST once a
     * formhash is set: the caller's, or the one the secure response brought.
     */
    public ZTSendReply() {
        super();
        module = MODULE_SECURE;
        mMethod = "GET";
    }

    public boolean isSecureModule() {
        return module.equals(MODULE_SECURE);
    }

    public void setSecureModule() {
        module = MODULE_SECURE;
    }

    public void setFormhash(String _formhash) {

        // An empty or null formhash leaves module and method unchanged, so the task stays in the
        // secure step.
        if (!TextUtils.isEmpty(_formhash)) {
            formhash = _formhash;
            mMethod = "POST";
            module = MODULE_SENDREPLY;
        }

    }

    @Override
    public void putBodys() {
        // The secure step sends no body; message, formhash and mobiletype go only with the
        // sendreply POST.
        if (!isSecureModule()) {
            putBody("message", message);
            putBody("noticetrimstr", noticetrimstr);
            putBody("formhash", formhash);
            putBody("mobiletype", mobiletype);
        }

    }

    @Override
    public void putUrlSubjoins() {

        putUrlSubjoin("mobile", mobile);
        putUrlSubjoin("version", version);
        putUrlSubjoin("module", module);

        // The secure step adds only type, while sendreply adds replysubmit and the target tid
        // instead.
        if (isSecureModule()) {
            putUrlSubjoin("type", type);
        } else {
            putUrlSubjoin("replysubmit", replysubmit);
            putUrlSubjoin("tid", tid);
        }
    }

    @Override
    public boolean responseSuccess() {
        // Success needs opcode 0 and both message fields empty; parseData clears them when a
        // positive pid comes back.
        return mOpCode == RCODE_OK && TextUtils.isEmpty(messagestr) && TextUtils.isEmpty(messageval);
    }

    /**
     * module=secure: 只取得 formhash, 模块不变, 由调用者 setFormhash 后再次执行
     * module=sendreply: 读取 tid 和 pid, pid 大于0时清除错误信息
     */
    @Override
    public void parseData(JSONObjectProxy data) throws JSONException {
        // A parsed secure response leaves the task in the secure step; the caller sets the
        // formhash it brought and runs the task again to post the reply.
        if (!isSecureModule()) {
            tid = data.getInt("tid");
            int pid = data.getInt("pid");
            // A pid of 0 or less leaves any server message in place, so responseSuccess reports
            // failure.
            if (pid > 0) {
                messageval = null;
                messagestr = null;
            }
        }

    }
}
