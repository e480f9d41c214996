/*
 * Fetches a login captcha from the secure module with a GET request and keeps the sechash and
 * seccode it returns. responseSuccess needs RCODE_OK and retResult. retResult is cleared on each
 * URL build and on reset, and is set when both values parse as non-empty, or by the fallback for
 * responses without usable variables when Version is above -1.
 */
package com.garvatro.bbs.http;

import android.text.TextUtils;

import com.garvatro.bbs.json.JSONObjectProxy;

import org.json.JSONException;

/**
 * 获得验证码
 */
public class ZTVerifyImage extends ZModelTask {

    public ZTVerifyImage() {
        module = "secure";
        mMethod = "GET";
    }

    public String sechash, seccode, reg_seccode;
    private boolean retResult = false;

    @Override
    public void putUrlSubjoins() {
        // Cleared before every request, so a result left from an earlier run cannot mark this one
        // as successful.
        retResult = false;
        putUrlSubjoin("mobile", mobile);
        putUrlSubjoin("version", version);
        putUrlSubjoin("module", module);
        putUrlSubjoin("type", "login");
    }

    @Override
    public void resetValue() {
        super.resetValue();
        sechash = null;
        seccode = null;
        retResult = false;
    }

    @Override
    public boolean responseSuccess() {
        return mOpCode == RCODE_OK ? retResult : false;
    }

    @Override
    public void parseData(JSONObjectProxy data) throws JSONException {
        // If either key is missing, the exception is swallowed and retResult stays false, unless a
        // fallback path sets it.
        try {
            sechash = data.getString("sechash");
            seccode = data.getString("seccode");
            if (!TextUtils.isEmpty(sechash) && !TextUtils.isEmpty(seccode)) {
                retResult = true;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void parseExceptVariablesData() {
        checkRequestVerifyCode();
    }

    @Override
    public void parseNullVariablesData() {
        checkRequestVerifyCode();
    }

    /**
     * Called from both the no-variables path and the null-variables path, so both are handled the
     * same way.
     */
    private void checkRequestVerifyCode() {
        // 图片验证码返回值为空，且Discuz的版本号不为 -1，判断为验证验证码请求没问题，不希望重新请求验证码
        if (Version > -1) {
            retResult = true;
        }
    }

}
