/*
 * Registers a member by scraping the web register form and then posting it, tracked by mStep. Step
 * 1 GETs the form page, and parse uses fixed markers to pull values out of its HTML: the formhash,
 * the generated field names for username, password, repeated password and email, a sechash and the
 * captcha image URL. When that succeeds, mStep becomes 2 and the method POST, and the next request
 * submits un, pw and email under those names. The step-2 reply is JSON, from which parse moves to
 * step 3 and copies the login variables.
 */
package com.garvatro.bbs.http;

import android.text.TextUtils;

import com.garvatro.bbs.json.JSONObjectProxy;

import org.json.JSONException;

public class ZTRegister extends ZHttpTask {
    // markers used to scrape the register form page
    public static String sUsernameMarker =  "<input type=\"text\" class=\"txt\" name=\"";
    public static String sPasswordMarker = "<input type=\"password\" class=\"txt\" name=\"";
    public static String sEmailMarker = "<input type=\"email\" class=\"txt\" name=\"";
    public static String sFormhashMarker = "name=\"formhash\" value=\"";
    public static String sSeccodeImageMarker = "<img id=\"seccode\" src=\"";
    public static String sRandomMarker = "&random=";
    public static String sSechashMarker = "<input type=\"hidden\" class=\"txt\" name=\"sechash\" value=\"";

    public String seccodeImageUrl;
    public String sechash;
    public String formhash;
    /**
     * Name attributes scraped from the form. The values are posted under these names.
     */
    public String passwordFieldName;
    /**
     * pw, un and email are the values the caller sets for the post.
     */
    public String pw;
    public String usernameFieldName;
    public String un;
    public String emailFieldName;
    public String email;
    public String repeatPasswordFieldName;

    public String username;
    public String password;
    // response
    public String messagestr;
    public String cookiepre;
    public String auth;
    public String saltkey;
    public String member_username;
    public String groupid;
    public String ismoderator;
    public String readaccess;
    public String seccodeverify;

    public int member_uid;

    /**
     * 1 before the form is fetched, 2 after a complete scrape, 3 after the post's reply.
     */
    public int mStep = 1;
    public ZTRegister() {
        mMethod = "GET";
    }

    @Override
    public void putUrlSubjoins() {
        putUrlSubjoin("module", "register");
        putUrlSubjoin("version", "1");
        // Step 1 asks for the page with mobile=no, and later steps send mobilemessage instead.
        if (1 == mStep) {
            putUrlSubjoin("mobile", "no");
            putUrlSubjoin("mod", "register");
        } else {
            putUrlSubjoin("mod", "register");
            putUrlSubjoin("mobilemessage", "");
        }
    }

    @Override
    public void putBodys() {
        putBody("regsubmit", "yes");
        putBody("formhash", formhash);
        // auth_hash, is_notify, is_feed and agreebbrule are all sent empty.
        putBody("auth_hash", "");
        putBody("is_notify", "");
        putBody("is_feed", "");
        putBody(usernameFieldName, un);
        putBody(passwordFieldName, pw);
        // The scraped repeat-password field gets the same password, so both entries always
        // match.
        putBody(repeatPasswordFieldName, pw);
        putBody(emailFieldName, email);
        putBody("agreebbrule", "");

        // Captcha fields go out only when seccodeverify is set. sechash comes from the scrape.
        if (false == TextUtils.isEmpty(seccodeverify)) {
            putBody("sechash", sechash);
            putBody("seccodeverify", seccodeverify);
        }
    }

    /**
     * Restarts at step 1 with GET and clears the scraped values. un, pw, email, seccodeverify and
     * the step-3 results keep their values.
     */
    public void beginRegister() {
        mMethod = "GET";
        mStep = 1;
        sechash = null;
        seccodeImageUrl = null;
        emailFieldName = null;
        repeatPasswordFieldName = null;
        passwordFieldName = null;
        usernameFieldName = null;
        formhash = null;
    }

    /**
     * Judged by the step reached after parsing, and always false without RCODE_OK. A complete
     * scrape sets mStep to 2, so success needs formhash and all four field names non-empty. A post
     * reply sets mStep to 3, so success needs member_uid above 0. An empty or failed step 1 leaves
     * mStep at 1, which is false.
     */
    public boolean responseSuccess(){
        boolean ret = true;
        if (RCODE_OK != mOpCode)
            ret = false;
        else if (2 == mStep) {
            if (TextUtils.isEmpty(formhash)
                    || TextUtils.isEmpty(usernameFieldName)
                    || TextUtils.isEmpty(passwordFieldName)
                    || TextUtils.isEmpty(repeatPasswordFieldName)
                    || TextUtils.isEmpty(emailFieldName))
                ret = false;
        } else if (3 == mStep) {
            if (member_uid <= 0) {
                ret = false;
            }
        } else
            ret = false;
        return ret;
    }

    @Override
    public void parse(String responseContent) throws JSONException{
        if (TextUtils.isEmpty(responseContent)) {
            // nothing
        } else if (1 == mStep) {
            // Each indexOf starts from the previous match, so the markers have to appear in this
            // order: formhash, username, password, repeated password, email, sechash, captcha
            // image.
            int index = 0;
            try {
                index = responseContent.indexOf(sFormhashMarker, index);
                // The formhash runs from the marker to the next quote. For value="ab12" it is
                // ab12.
                int formhashEnd = responseContent.indexOf("\"", index + sFormhashMarker.length());
                formhash = responseContent.substring(index + sFormhashMarker.length(), formhashEnd);
                // username
                index = responseContent.indexOf(sUsernameMarker, index);
                // Field names are taken as exactly 6 characters after the marker, with no search
                // for a closing quote.
                usernameFieldName = responseContent.substring(index + sUsernameMarker.length(), index + sUsernameMarker.length() + 6);
                // password
                index = responseContent.indexOf(sPasswordMarker, index);
                passwordFieldName = responseContent.substring(index + sPasswordMarker.length(), index + sPasswordMarker.length() + 6);
                // repeated password
                index = responseContent.indexOf(sPasswordMarker, index + sPasswordMarker.length() + 6);
                repeatPasswordFieldName = responseContent.substring(index + sPasswordMarker.length(), index + sPasswordMarker.length() + 6);
                // email
                index = responseContent.indexOf(sEmailMarker, index);
                emailFieldName = responseContent.substring(index + sEmailMarker.length(), index + sEmailMarker.length() + 6);
                // sechash
                index = responseContent.indexOf(sSechashMarker, index);
                // The sechash is taken as exactly 8 characters.
                sechash = responseContent.substring(index + sSechashMarker.length(), index + sSechashMarker.length() + 8);
                // image
                if (!TextUtils.isEmpty(sechash)) {
                    index = responseContent.indexOf(sSeccodeImageMarker, index);
                    // The captcha image URL runs to and includes the random marker; if it is
                    // missing, seccodeImageUrl stays null.
                    if (1 < index) {
                        // Example: for src="misc.php?id=7&random=0.5" the stored URL is
                        // misc.php?id=7&random= with the number left off.
                        int randomIndex = responseContent.indexOf(sRandomMarker, index + sSeccodeImageMarker.length());
                        if (randomIndex > index) {
                            seccodeImageUrl = responseContent.substring(index + sSeccodeImageMarker.length(), randomIndex + sRandomMarker.length());
                        }
                    }
                }
                // Set only after every extraction ran without an exception. An exception returns
                // with mStep still 1 and the method still GET.
                mStep = 2;
                mMethod = "POST";
            } catch (Exception e) {
                return;
            }
        } else if (2 == mStep) {
            // mStep moves to 3 before the reply is read, so responseSuccess judges this reply by
            // member_uid even when reading it fails.
            mStep = 3;
            JSONObjectProxy obj = new JSONObjectProxy(responseContent);
            try {
                // Message and messagestr are optional, and either one missing leaves messagestr
                // null.
                JSONObjectProxy message = new JSONObjectProxy(obj.getString("Message"));
                try {
                    messagestr = message.getString("messagestr");
                } catch (Exception e) {
                    messagestr = null;
                }
            } catch (Exception e) {
                messagestr=null;
            }
            // Unlike Message, Variables is read outside any try, so a reply without it throws out
            // of parse.
            obj = new JSONObjectProxy(obj.getString("Variables"));
            // Reset so that a Variables block lacking member_uid counts as a failure.
            member_uid = 0;
            if (obj != null) {
                // All fields share one try, so reading stops at the first failure. member_uid
                // stays 0 if cookiepre, auth or saltkey is missing.
                try {
                    cookiepre = obj.getString("cookiepre");
                    auth = obj.getString("auth");
                    saltkey = obj.getString("saltkey");
                    member_uid = obj.getInt("member_uid");
                    member_username = obj.getString("member_username");
                    groupid = obj.getString("groupid");
                    // The formhash is replaced by the one in the reply.
                    formhash = obj.getString("formhash");
                    ismoderator = obj.getString("ismoderator");
                    readaccess = obj.getString("readaccess");
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
}
