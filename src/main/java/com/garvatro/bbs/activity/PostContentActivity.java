/*
 * Shows one forum thread page by page and lets the user reply, favourite, filter by author and
 * message a poster. The thread id from the launching intent drives a ZTViewThread request, which
 * first runs once the main looper goes idle after onCreate. When that request succeeds, process()
 * turns its post list into HTML by filling the asset template loaded in init() and loads the
 * result into the WebView. Page buttons, the refresh and retry buttons and the order dialog all
 * rerun the same request object after changing its page or author filter. ZTSendReply posts
 * replies with the form hash taken from the last page response, and on success the view jumps to
 * the last page.
 */
package com.garvatro.bbs.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garvatro.bbs.BaseApplication;
import com.garvatro.bbs.R;
import com.garvatro.bbs.common.Common;
import com.garvatro.bbs.common.DialogFactory;
import com.garvatro.bbs.config.Configs;
import com.garvatro.bbs.db.DataBase;
import com.garvatro.bbs.http.ZHttpTask;
import com.garvatro.bbs.http.ZTSendReply;
import com.garvatro.bbs.http.ZTViewThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PostContentActivity extends BaseActivity
{

    /**
     * One request object is reused for every page load, so page, authorid and formhash persist on
     * it between requests.
     */
    private ZTViewThread mDataWorker = new ZTViewThread();
    ZTSendReply mReplyTask = new ZTSendReply();

    /**
     * Read from the intent with a default of 0, so a missing extra requests thread 0.
     */
    private int tid;
    private int fid;
    private String title;
    private String author;

    private TextView mPageNo;
    private WebView mWebView;
    private WebSettings mWebSettings;
    /**
     * Thread page template read from the assets; process() fills in its placeholders.
     */
    private String mLocateWebStr;

    View leftBtn;
    View rightBtn;
    View replyPanel;
    EditText metReplyContent;

    OrderDialog mOrderDialog;
    private View mBtnErrorReply;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posts_content);

        tid = getIntent().getIntExtra("tid", 0);
        fid = getIntent().getIntExtra("fid", 0);
        title = getIntent().getStringExtra("title");
        author = getIntent().getStringExtra("author");

        // The view is recorded with type 2, while the favourite button uses the same call with
        // type 1.
        DataBase.getInst().iFavHistoryPost(tid, fid, title, author, 2);
        mDataWorker.tid = tid;

        // init() must run before the first response arrives, because process() fills the template
        // it loads; setupTasker() must register the listeners before the idle handler starts the
        // request.
        init();
        setupViews();
        setupTasker();

        // Returning false removes the handler after its first run, so the initial load starts
        // exactly once, after the layout has been set up.
        Looper.myQueue().addIdleHandler(
                new MessageQueue.IdleHandler()
                {
                    public boolean queueIdle()
                    {
                        try
                        {
                            showRequestDialog();
                            mDataWorker.execute();
                        }
                        catch (Exception e)
                        {
                            dismissRequestDialog();
                            mBtnErrorReply.setVisibility(View.VISIBLE);
                        }
                        return false;
                    }
                });

    }

    private void setupTasker()
    {
        mDataWorker.setOnEventListener(new ZHttpTask.OnEventListener()
        {
            @Override
            public void onFinished(Message msg)
            {
                dismissRequestDialog();
                String errorMsg = null;
                // Only TID_MSG results are handled; any other message just closes the progress
                // dialog.
                if (msg.what == ZHttpTask.TID_MSG)
                {
                    if (msg.obj != null && msg.obj instanceof ZTViewThread)
                    {
                        if (mDataWorker.responseSuccess())
                        {
                            // The page number and button states are refreshed only after a
                            // successful load, so they always match the page now shown.
                            process();
                            mPageNo.setText(mDataWorker.formatPageNo());
                            enablePageButton();
                            return;
                        }
                        // A failed response falls through with the server's message; if obj is not
                        // a ZTViewThread, errorMsg stays null and only the retry button appears.
                        errorMsg = mDataWorker.messagestr;
                    }

                    if (!TextUtils.isEmpty(errorMsg))
                    {
                        BaseApplication.showMsg(errorMsg); // 不成功， 则提示错误信息
                    }
                    mBtnErrorReply.setVisibility(View.VISIBLE);
                }
            }
        });

        mReplyTask.setOnEventListener(new ZHttpTask.OnEventListener()
        {
            @Override
            public void onFinished(Message msg)
            {
                dismissRequestDialog();
                if (msg.what == ZHttpTask.TID_MSG)
                {
                    String errorMsg = null;
                    if (msg.obj != null && msg.obj instanceof ZTSendReply)
                    {
                        if (mReplyTask.responseSuccess())	// 回复成功
                        {
                            // In secure mode, a successful first response is not the end of the
                            // post: the task reloads its form hash from the value the response
                            // left in formhash and runs again. The panel is only closed in the
                            // branch where isSecureModule() reports false.
                            if (mReplyTask.isSecureModule())
                            {
                                try {
                                    mReplyTask.setFormhash(mReplyTask.formhash);
                                    mReplyTask.execute();
                                } catch (Exception e) {
                                    metReplyContent.setText("");
                                    replyPanel.setVisibility(View.GONE);
                                    BaseApplication.showMsg("回复失败，请稍后重试");
                                }
                            }
                            else
                            {
                                metReplyContent.setText("");
                                replyPanel.setVisibility(View.GONE);
                                BaseApplication.showMsg("回复成功，正在刷新帖子列表...");

                                try
                                {
                                    // If goLastPage() returns false, the page is set one past the
                                    // known page count before the request runs again, so a reply
                                    // that adds a page is shown. Example: with pages = 3 the
                                    // request asks for page 4.
                                    if (!mDataWorker.goLastPage())
                                    {
                                        mDataWorker.page = mDataWorker.pages + 1;
                                        mDataWorker.execute();
                                    }
                                }
                                catch (Exception e)
                                {
                                    mBtnErrorReply.setVisibility(View.VISIBLE);
                                }
                            }
                            return;
                        }
                        errorMsg = mReplyTask.messagestr;
                    }


                    // Any failure clears and hides the reply box, then shows the server message
                    // or, when there is none, a generic failure text.
                    dismissRequestDialog();
                    metReplyContent.setText("");
                    replyPanel.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(errorMsg))
                    {
                        errorMsg = "回复失败，请稍后重试";
                    }

                    BaseApplication.showMsg(errorMsg);
                }
            }
        });
    }

    private void enablePageButton()
    {
        // Each button is enabled only when the request object reports a page in that direction,
        // for example the previous-page button is disabled on page 1.
        leftBtn.setEnabled(mDataWorker.hasPrevPage());
        rightBtn.setEnabled(mDataWorker.hasNextPage());
    }

    @SuppressLint("NewApi")
    private void setupViews()
    {
        mWebView = (WebView) findViewById(R.id.bbs_posts_content_webview);
        // setLayerType exists only from API 11, which is the first level above GINGERBREAD_MR1, so
        // older devices skip it; any exception leaves the default layer type.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            try
            {
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            catch (Exception e)
            {
            }
        }
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebSettings = mWebView.getSettings();

        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setLoadWithOverviewMode(false);
        mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Network images stay blocked while the HTML loads and are unblocked in onPageFinished, so
        // the text appears before images are fetched.
        mWebSettings.setBlockNetworkImage(true);

        mWebView.setWebViewClient(new WebViewClient()
        {

            @Override
            public void onPageFinished(WebView view, String url)
            {
                mWebSettings.setBlockNetworkImage(false);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Every non-empty link is handed to an external ACTION_VIEW handler; if no app can
                // open it, the exception is swallowed and nothing happens.
                if (!TextUtils.isEmpty(url))
                {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try
                    {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                    }
                }
                // Returning true for every URL, empty ones included, means the WebView itself
                // never leaves the loaded thread page.
                return true;
            }

        });

        // Page scripts reach mJsBridge under the name "moage"; only methods annotated
        // @JavascriptInterface are callable from them.
        mWebView.addJavascriptInterface(mJsBridge, "moage");

        mBtnErrorReply = findViewById(R.id.btn_error_retry);
        mBtnErrorReply.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    showRequestDialog();
                    mBtnErrorReply.setVisibility(View.GONE);
                    mDataWorker.execute();
                }
                catch (Exception e)
                {
                    dismissRequestDialog();
                    mBtnErrorReply.setVisibility(View.VISIBLE);
                }
            }
        });

        /* topbar */
        View back = findViewById(R.id.posts_content_topbar_goback);
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        /* bottom */
        leftBtn = findViewById(R.id.bottom_left_btn);
        leftBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A progress dialog is shown only when goPrevPage() returns true; the response
                // listener in setupTasker() closes it.
                if (mDataWorker.goPrevPage())
                {
                    showRequestDialog();
                }
            }
        });

        rightBtn = findViewById(R.id.bottom_right_btn);
        rightBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mDataWorker.goNextPage())
                {
                    showRequestDialog();
                }
            }
        });

        mPageNo = (TextView) findViewById(R.id.bottom_center_text);

        // The share button is configured but stays hidden, so its listener is unreachable unless
        // the visibility is changed.
        TextView tv = (TextView) findViewById(R.id.bottom_leftmost_btn);
        tv.setVisibility(View.GONE);
        tv.setText("分享");
        tv.setEnabled(true);
        tv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "帖子分享");
                intent.putExtra(Intent.EXTRA_TITLE, title);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, "帖子分享"));
            }
        });

        tv = (TextView) findViewById(R.id.bottom_rightmost_btn);
        tv.setText("回帖");
        tv.setEnabled(true);
        tv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Replying requires a logged-in user; otherwise the user is sent to LoginActivity
                // and the reply panel stays closed.
                if (BaseApplication.userInfo != null)	//已经登录
                {
                    replyPanel.setVisibility(View.VISIBLE);
                }
                else	// 未登录
                {
                    BaseApplication.showMsg("您好：请先登录再进行此操作");
                    Intent intent = new Intent();
                    intent.setClass(PostContentActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        /* Reply Area */
        replyPanel = findViewById(R.id.bbs_posts_content_reply_layout);

        View vReplyCancel = findViewById(R.id.bbs_notice_detail_reply_cancel);
        vReplyCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                metReplyContent.setText("");
                replyPanel.setVisibility(View.GONE);
            }
        });

        metReplyContent = (EditText) findViewById(R.id.bbs_notice_detail_reply_content);
        View vReplySend = findViewById(R.id.bbs_notice_detail_reply_send);
        vReplySend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    String message = metReplyContent.getText().toString();
                    if (TextUtils.isEmpty(message))
                    {
                        BaseApplication.showMsg("请输入回复内容");
                    }
                    else
                    {

                        // Newlines become <br> so line breaks in the reply survive as HTML.
                        mReplyTask.message = message.replace("\n", "<br>");
                        mReplyTask.setSecureModule();
                        // The form hash comes from the last thread page response, so a reply can
                        // only be sent with a hash from a page that has already loaded.
                        mReplyTask.setFormhash(mDataWorker.formhash);// 初始化 formhash
                        mReplyTask.tid = tid;
                        showRequestDialog();
                        // The keyboard is hidden and the panel closed before the request runs,
                        // while the text is kept; it is cleared in the reply listener.
                        Common.hideImm(PostContentActivity.this, v);
                        replyPanel.setVisibility(View.GONE);
                        mReplyTask.execute();	// 更新帖子回复任务
                    }
                }
                catch (Exception e)
                {
                    BaseApplication.showMsg("回复失败，请稍后重试");
                }
            }
        });

        View vRefresh = findViewById(R.id.posts_content_topbar_refreshbtn);
        vRefresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onNeedToRefresh();
            }
        });

        View vCollection = findViewById(R.id.posts_content_topbar_collectionbtn);
        vCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result codes map to messages: 0 means saved, -1 a save error, -2 a database
                // open failure, -3 already favourited. Any other value shows nothing.
                int ret = DataBase.getInst().iFavHistoryPost(tid, fid, title, author, 1);
                if (0 == ret) {
                    BaseApplication.showMsg("收藏成功");
                } else if (-1 == ret) {
                    BaseApplication.showMsg("数据保存异常");
                } else if (-2 == ret) {
                    BaseApplication.showMsg("数据打开失败");
                } else if (-3 == ret) {
                    BaseApplication.showMsg("此帖已经收藏");
                }
            }
        });

        View vOrder = findViewById(R.id.posts_content_topbar_orderbtn);
        vOrder.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog is placed from the top-left corner, just below and to the right of
                // the order button. Example: left 600, width 48, top 10, height 40 gives lp.x =
                // 648 and lp.y = 52.
                Window windows = mOrderDialog.getWindow();
                windows.setGravity(Gravity.LEFT | Gravity.TOP);

                WindowManager.LayoutParams lp = windows.getAttributes();

                int x = v.getLeft();
                int y = v.getTop() + 2;
                int w = v.getWidth();
                int h = v.getHeight();

                lp.x = x + w;
                lp.y = y + h;

                windows.setAttributes(lp);
                mOrderDialog.setCanceledOnTouchOutside(true);
                mOrderDialog.show();
            }
        });

        // Created at the end of setupViews; the order button reads mOrderDialog only when clicked,
        // after this line has run.
        mOrderDialog = new OrderDialog(this, R.style.order_dialog_style);
    }

    /**
     * Popup with two radio buttons that switch the thread between all posts and only the thread
     * author's posts.
     */
    private class OrderDialog extends AlertDialog implements CompoundButton.OnCheckedChangeListener
    {

        private Context context;

        private RadioButton	btnAll;
        private RadioButton	btnAuthor;

        public OrderDialog(Context context, int theme) {
            super(context, theme);
            this.context = context;
        }

        public OrderDialog(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // The dialog closes on every change, including the uncheck event of the other radio
            // button; only the checked one triggers a reload.
            mOrderDialog.dismiss();
            if (isChecked)
            {
                // Changing the filter restarts from page 1, because page numbers differ between
                // the full thread and the author-only view.
                mDataWorker.page = 1;
                if (buttonView.getId() == R.id.order_all)
                    mDataWorker.authorid = 0;
                else if (buttonView.getId() == R.id.order_author)
                    mDataWorker.authorid = mDataWorker.thread_authorid;
                try
                {
                    showRequestDialog();
                    mDataWorker.execute();// 更新帖子回复任务
                }
                catch(Exception e)
                {
                    dismissRequestDialog();
                    mBtnErrorReply.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.posts_content_order_dialog);
            btnAll = (RadioButton) findViewById(R.id.order_all);
            btnAuthor = (RadioButton) findViewById(R.id.order_author);

            btnAll.setOnCheckedChangeListener(this);
            btnAuthor.setOnCheckedChangeListener(this);
        }
    }

    /* Data */

    private void init()
    {
        try
        {
            // The whole template is collected as bytes and decoded as UTF-8 once, so multi-byte
            // characters split across 4096-byte reads stay intact. On an IOException mLocateWebStr
            // stays null.
            InputStream is = getAssets().open("content.html");
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int size = 0;
            while ((size = is.read(buffer)) != -1)
            {
                sb.write(buffer, 0, size);
            }
            is.close();
            mLocateWebStr = sb.toString("utf-8");
        }
        catch (IOException e)
        {

        }
    }

    /**
     * Builds the HTML block for one post. Only the username is HTML-encoded, and a null username
     * prints as "null"; uid goes into the click handler call and the element id, while avatar,
     * time, floor and body are inserted as given.
     */
    private StringBuffer createWebItem(String uid, String avatar, String username, String floor, String time, String cont)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<div class=\"item\"> <dl class=\"user\" onclick=\"MoAge.hi('"+uid+"');\">");
        sb.append("<dd class=\"avtar\"><img src=\""+avatar+"\"></dd>");
        sb.append("<dt class=\"un\" id=\"un_"+uid+"\">"+TextUtils.htmlEncode(String.valueOf(username))+" :</dt>");
        sb.append("<dd class=\"time\">"+time+"</dd>");
        sb.append("<dd class=\"floor\">"+floor+"</dd></dl>");
        sb.append("<div class=\"cont\">"+cont+"</div></div>");

        return sb;
    }

    private void process()
    {
        StringBuffer b = new StringBuffer();
        // A null list, as after an earlier call has consumed it, gives an empty post list while
        // the header fields are still filled.
        if (mDataWorker.mItems != null)
        {
            ZTViewThread.ZTPost it;
            for (int i = 0, len = mDataWorker.mItems.size(); i < len; i++)
            {
                // Example: a post with number 5 shows the floor text "5 楼", and its avatar URL is
                // built from Configs.AvatarUrl and the author id.
                it = (ZTViewThread.ZTPost) mDataWorker.mItems.get(i);
                b.append(createWebItem(
                        String.valueOf(it.authorid),
                        Common.changeAvatar2Url(Configs.AvatarUrl, String.valueOf(it.authorid)),
                        it.author,
                        String.valueOf(it.number)+" 楼",
                        Common.changeTime2Date(it.dbdateline),
                        it.message
                        ));
            }
            // The items are released once rendered, so the same list is never rendered twice; the
            // next successful request must supply a new list.
            mDataWorker.mItems.clear();
            mDataWorker.mItems = null;
        }

        // The #src_outsite# marker in post bodies is replaced with a local asset image path.
        String listStr = b.toString().replace("#src_outsite#", "file:///android_asset/forbidden.png");
        b = new StringBuffer();
        // Only the subject is HTML-encoded; the view and reply counts are numbers, and the post
        // list is already HTML.
        b.append(mLocateWebStr.replace("#title#", TextUtils.htmlEncode(mDataWorker.thread_subject))
                .replace("#views#", String.valueOf(mDataWorker.thread_views))
                .replace("#replies#", String.valueOf(mDataWorker.thread_replies))
                .replace("#lists#", listStr));
        mWebView.loadDataWithBaseURL("file:///android_asset/", b.toString(), "text/html", "utf-8", null);
    }

    private Object mJsBridge = new Object() {

        /** 由网页中的脚本通过 "moage" 接口调用 */
        @JavascriptInterface
        public void onHeaderClick(String uid, String userName)
        {
            // Colons are removed because createWebItem appends " :" to the displayed name, which
            // the page may pass back as it stands.
            userName = userName.replace(":", "").trim();
            if (BaseApplication.userInfo != null)	// 已经登录
            {
                // The uid string is converted with Common.stringToInt and compared with the
                // logged-in member's uid, so users cannot start a chat with themselves.
                if (BaseApplication.userInfo.member_uid == Common.stringToInt(uid))
                {
                    BaseApplication.showMsg("无法给自己发消息");
                }
                else
                {
                    DialogFactory.showDialogWithOkCancel(
                            PostContentActivity.this,
                            "确定要给  "+userName+" 发短消息吗？",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // The chat only starts after the user confirms in the
                                    // OK/Cancel dialog.
                                    ChatActivity.startChar(PostContentActivity.this, Common.stringToInt(uid));
                                }

                            });

                }
            }
            else	// 未登录
            {
                BaseApplication.showMsg("您好：请先登录再进行此操作");
                Intent intent = new Intent();
                intent.setClass(PostContentActivity.this, LoginActivity.class);
                startActivity(intent);
            }

        }

        @JavascriptInterface
        public void onImgClick(String str) {
        }

    };

    @Override
    protected void onNeedToRefresh()
    {
        try
        {
            // Runs the current request again with its existing page and author filter, so a
            // refresh stays on the same page.
            mBtnErrorReply.setVisibility(View.GONE);
            showRequestDialog();
            mDataWorker.execute();
        }
        catch (Exception e)
        {
            dismissRequestDialog();
            mBtnErrorReply.setVisibility(View.VISIBLE);
        }
    }

}
