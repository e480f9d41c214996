/*
 * Logs in over two requests on one object, tracked by mStep. Step 1 is a GET whose reply must
 * leave a formhash. parseData then switches to POST and step 2, which adds loginfield, loginsubmit
 * and submodule to the query and sends the credentials and formhash in the body. retResult holds
 * the outcome of the latest parse, and responseSuccess reports it only when the operation code is
 * RCODE_OK.
 */
package com.garvatro.bbs.http;

import android.text.TextUtils;

import com.garvatro.bbs.json.JSONObjectProxy;

import java.util.ArrayList;

import org.json.JSONException;

public class ZTLogin extends ZModelTask {
    public String password ;
    public String username ;
    String loginfield = "auto";
    String loginsubmit = "yes";
    String submodule = "checkpost";
    public String seccodeverify;
    public String sechash;
    /**
     * 1 before the first request, 2 while posting credentials, 3 once the post's reply has been
     * parsed.
     */
    public int mStep = 1;
    private boolean retResult = false;
    public ArrayList<Object> mItems;
    public ZTLogin() {
        module = "login";
        mMethod = "GET";
    }

    @Override
    public void putBodys() {
        putBody("password", password);
        putBody("username", username);
        putBody("formhash", formhash);
        // Captcha fields go out only after a caller sets sechash, and resetValue clears it again.
        if (sechash != null) {
            putBody("sechash", sechash);
            putBody("seccodeverify", seccodeverify);
        }
    }

    @Override
    public void putUrlSubjoins() {
        // Cleared for each request so a success from the previous step cannot carry over.
        retResult = false;
        putUrlSubjoin("mobile", mobile);
        putUrlSubjoin("version", version);
        // The module value is fixed here rather than taken from module.
        putUrlSubjoin("module", "login");
        // Step 1 adds nothing beyond the base parameters, and neither does step 3.
        if (1 == mStep)
            ;
        else if (2 == mStep) {
            putUrlSubjoin("loginfield", loginfield);
            putUrlSubjoin("loginsubmit", loginsubmit);
            putUrlSubjoin("submodule", submodule);
        }
    }

    @Override
    public void resetValue() {
        super.resetValue();
        sechash = null;
        seccodeverify = null;
        mStep = 1;
        retResult = false;
    }

    /**
     * Stores the credentials and returns the object to step 1 with GET, so each login begins with
     * the formhash request.
     */
    public void setLoginInfo(String _username, String _password) {
        username = _username;
        password = _password;
        mMethod = "GET";
        resetValue();
    }

    @Override
    public boolean responseSuccess(){
        return RCODE_OK == mOpCode ? retResult : false;
    }

    @Override
    public void parseData(JSONObjectProxy data) throws JSONException {
        if (1 == mStep) {
            retResult = TextUtils.isEmpty(formhash) ? false : true;
            mStep = 2;
            mMethod = "POST";
        } else {
            // Success needs both a positive member_uid and a non-empty member_username.
            if (0 < member_uid && !TextUtils.isEmpty(member_username)) {
                retResult = true;
            }
            mStep = 3;
        }
    }

}
