/*
 * Loads one page of a thread from the viewthread module with GET and turns each entry of postlist
 * into a ZTPost. The constructor reads two HTML format templates from the assets a.txt and b.txt.
 * parseData fills the thread header fields, sets paging from the reply count and rebuilds mItems.
 * In each post's message it replaces every [attach]id[/attach] marker with a filled template:
 * b.txt for ids in imagelist, a.txt for ids in attachlist. The ppp query value comes from size,
 * which parseData overwrites with the server's ppp, so the next request uses the server's page
 * size.
 */
package com.garvatro.bbs.http;

import com.garvatro.bbs.BaseApplication;
import com.garvatro.bbs.config.Configs;
import com.garvatro.bbs.json.JSONObjectProxy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 查看主题帖
 */
public class ZTViewThread extends ZModelTask {

    /**
     * Marker used to find the icon address inside the attachicon HTML; it is 9 characters long, so
     * the address starts 9 characters after the match.
     */
    public static String token_IMG_SRC = "img src=\"";
    /**
     * 请求参数 tid
     */
    public int tid = 0;
    /**
     * 每页条数
     */
    public int ppp = 0;
    /**
     * 请求参数 用户id, 大于0时才提交
     */
    public int authorid = 0;

    /**
     * With the id "55", this gives "[attach]55[/attach]", the marker searched for in a post's
     * message.
     */
    public String attach_raw = "[attach]%s[/attach]";

    /**
     * Format templates: A is filled with eight values for file attachments and B with six values
     * for inline images.
     */
    String a_rawStringA;
    String a_rawStringB;

    public ZTViewThread() {
        super();
        module = "viewthread";
        mMethod = "GET";
        // Both assets are read each time a task is constructed; if a read fails, the template
        // holds only the text read before the error.
        a_rawStringA = getFromAssets("a.txt");
        a_rawStringB = getFromAssets("b.txt");
    }

    @Override
    public void putUrlSubjoins() {
        putUrlSubjoin("mobile", mobile);
        putUrlSubjoin("version", version);
        putUrlSubjoin("module", module);
        putUrlSubjoin("tid", tid);
        putUrlSubjoin("ppp", size);
        putUrlSubjoin("page", page);
        // With 0, which is the default, the authorid parameter is left off the URL.
        if (authorid > 0) {
            putUrlSubjoin("authorid", authorid);
        }
    }

    /**
     * Lines are joined with no separator, so line breaks in the asset are lost. Errors are
     * printed, not thrown, and the caller gets whatever was read.
     */
    public String getFromAssets(String fileName) {
        StringBuffer Result = new StringBuffer();
        try {
            InputStreamReader inputReader = new InputStreamReader(BaseApplication.getInst().getResources().getAssets()
                    .open(fileName));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = null;

            while ((line = bufReader.readLine()) != null) {
                Result.append(line);
            }
            bufReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (Result.toString());
    }

    public ArrayList<Object> mItems;

    public int thread_price, thread_authorid, thread_tid, thread_views, thread_replies, thread_attachment, fid;

    public String thread_author, thread_subject;

    public static class ZTPost {
        public int pid, first, authorid, anonymous, attachment, status, adminid, groupid, memberstatus, number,
                tid;
        public String author, dateline, message, username;
        public long dbdateline;
    }

    @Override
    public void parseData(JSONObjectProxy data) throws JSONException {
        // ppp is optional; when it is missing, size keeps its previous value.
        try {
            size = data.getInt("ppp");
        } catch (Exception e) {
        }
        try {
            JSONObjectProxy threadJson = new JSONObjectProxy(data.getString("thread"));
            thread_tid = threadJson.getInt("tid");
            thread_price = threadJson.getInt("price");
            thread_author = threadJson.getString("author");
            thread_subject = threadJson.getString("subject");
            thread_views = threadJson.getInt("views");
            thread_replies = threadJson.getInt("replies");
            thread_attachment = threadJson.getInt("attachment");
            thread_authorid = threadJson.getInt("authorid");
        } catch (Exception e) {
            // Fields set before the failing key keep their new values. For example, a missing
            // "views" still leaves tid, price, author and subject updated. Only authorid is reset.
            thread_authorid = 0;
        }

        // Pages come from the post count, the replies and the first post; the reply count may still
        // hold an earlier value if thread parsing failed.
        calculatePage(thread_replies + 1);

        // Without postlist, mItems is left as it was, so posts from the previous load stay. With
        // postlist, the same list is cleared and refilled.
        JSONArray list = data.getJSONArrayOrNull("postlist");
        if (list != null) {
            if (mItems == null) {
                mItems = new ArrayList<Object>();
            } else {
                mItems.clear();
            }
            ZTPost _data;
            int n = list.length();
            for (int i = 0; i < n; i++) {
                final JSONObjectProxy _jsonData = new JSONObjectProxy(list.getJSONObject(i));
                _data = new ZTPost();
                _data.pid = _jsonData.getInt("pid");
                _data.tid = _jsonData.getInt("tid");
                _data.first = _jsonData.getInt("first");
                _data.author = _jsonData.getString("author");
                _data.authorid = _jsonData.getInt("authorid");
                _data.dateline = _jsonData.getString("dateline");
                _data.message = _jsonData.getString("message");
                _data.anonymous = _jsonData.getInt("anonymous");
                _data.attachment = _jsonData.getInt("attachment");
                _data.status = _jsonData.getInt("status");
                _data.username = _jsonData.getString("username");

                _data.adminid = _jsonData.getInt("adminid");
                _data.groupid = _jsonData.getInt("groupid");
                _data.memberstatus = _jsonData.getInt("memberstatus");
                _data.number = _jsonData.getInt("number");
                _data.dbdateline = _jsonData.getLong("dbdateline");

                // A post without an attachments object, or with an unreadable one, is treated as
                // having none.
                JSONObjectProxy attachments = null;
                try {
                    attachments = _jsonData.getJSONObject("attachments");
                } catch (Exception ex) {
                    attachments = null;
                }
                // 没有附件时保留原始内容, 帖子仍然加入列表
                if (attachments != null) {
                    // The image and attachment passes use separate try blocks, so a failure in one
                    // still lets the other run. Inside one pass, an error skips the remaining ids
                    // of that post.
                    try {
                        JSONArray imagelist = _jsonData.getJSONArray("imagelist");
                        if (imagelist != null) {
                            for (int ii = 0; ii < imagelist.length(); ii++) {
                                String imageListIndex = imagelist.getString(ii);
                                JSONObjectProxy attachmentObjecg = attachments.getJSONObject(imageListIndex);
                                String url, attachment;
                                url = attachmentObjecg.getString("url");
                                attachment = attachmentObjecg.getString("attachment");
                                attachmentObjecg.getString("imgalt");

                                // replace swaps every occurrence of the marker, so an image shown
                                // twice is expanded twice.
                                String replace_raw = String.format(attach_raw, imageListIndex);

                                // b.txt gets host, url and attachment, then the same three again,
                                // in that order.
                                String format_aString = String.format(a_rawStringB, Configs.GlobalHost, url, attachment,
                                        Configs.GlobalHost, url, attachment);
                                _data.message = _data.message.replace(replace_raw, format_aString);
                            }
                        }
                    } catch (Exception ex) {
                    }

                    try {
                        JSONArray attachlist = _jsonData.getJSONArray("attachlist");
                        if (attachlist != null) {
                            for (int ii = 0; ii < attachlist.length(); ii++) {
                                String attachmentIndex = attachlist.getString(ii);

                                JSONObjectProxy attachmentObjecg = attachments.getJSONObject(attachmentIndex);
                                String url, attachment, filename, attachsize, downloads, attachicon;

                                // 从附件图标的 html 中取出 img src 的地址
                                attachicon = attachmentObjecg.getString("attachicon");
                                // For the HTML <img src="x.gif" />, startIndex is 0, the address
                                // starts at 9, end is the next quote, and the result is "x.gif".
                                int startIndex = attachicon.indexOf(token_IMG_SRC);
                                int end = attachicon.indexOf("\"", startIndex + token_IMG_SRC.length());
                                attachicon = attachicon.substring(startIndex + token_IMG_SRC.length(), end);

                                url = attachmentObjecg.getString("url");
                                attachment = attachmentObjecg.getString("attachment");
                                attachmentObjecg.getString("description");
                                filename = attachmentObjecg.getString("filename");
                                attachsize = attachmentObjecg.getString("attachsize");
                                downloads = attachmentObjecg.getString("downloads");

                                String replace_raw = String.format(attach_raw, attachmentIndex);

                                // a.txt gets host and icon, then host, url, attachment, filename,
                                // size and download count, in that order.
                                String format_aString = String.format(a_rawStringA, Configs.GlobalHost, attachicon,
                                        Configs.GlobalHost, url, attachment, filename, attachsize, downloads);
                                _data.message = _data.message.replace(replace_raw, format_aString);
                            }
                        }
                    } catch (Exception ex) {
                    }
                }

                // Each post is added whether or not its attachments were expanded, so the list
                // keeps the order of postlist.
                mItems.add(_data);
            }
        }
    }

}
