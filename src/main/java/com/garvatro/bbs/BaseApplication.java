/*
 * Application subclass that stores itself in a static field on creation and installs
 * GUncaughtExceptionHandler as the default handler for all threads. It also keeps the logged-in
 * user in a static field, which isComeMsg reads and quit clears. showMsg toasts through the stored
 * instance, so onCreate must have run first.
 */
package com.garvatro.bbs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.widget.Toast;

import com.nd.dianjin.DianJinPlatform;
import com.garvatro.bbs.activity.BaseActivity;
import com.garvatro.bbs.db.DataBase;
import com.garvatro.bbs.http.ZHttpTask;
import com.garvatro.bbs.http.ZTLogin;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class BaseApplication extends Application
{
    private static BaseApplication instance;

    private static final String TAG = BaseApplication.class.getName();
    private static final Object syncObject = new Object();
    public static ZTLogin userInfo = null;

    static String url_share = "http://forum.example/thread-{tid}-1-1.html";
	
	
	private List<Activity> mActivitys = new ArrayList<Activity>();
    private String mUser;

    public void onCreate()
    {
        super.onCreate();
	   instance = this;
	   // The handler's constructor reads the current default handler before this call replaces it,
	   // so the earlier handler stays available as its fallback.
	   Thread.setDefaultUncaughtExceptionHandler(new GUncaughtExceptionHandler(this));
    }

    public void onTerminate()
    {
        super.onTerminate();
    }

    private void onDestory()
    {
    }

    static public BaseApplication getInst()
    {
        synchronized (syncObject)
        {
            if (instance == null)
            {
                instance = new BaseApplication();
            }
            return instance;
        }
    }

    /** Whether a message with this uid came from another user. **/
    public static boolean isComeMsg(int uid)
    {
        // False when nobody is logged in or the uid is zero or negative; e.g. with logged-in uid
        // 7, uid 12 gives true and uid 7 gives false.
        return userInfo != null && uid > 0 && userInfo.member_uid != uid;
    }

    /**
     * Drops the user first, then clears cookies, releases the database instance, resets the
     * refresh flag and shuts down the platform SDK.
     */
    public void quit()
    {
        userInfo = null;
        ZHttpTask.removeCookies();
        DataBase.getInst().releaseInst();
        BaseActivity.mNeedToRefresh = false;
        DianJinPlatform.destroy();
    }

    public static String getShareUrl(int tid)
    {
        return getShareUrl(String.valueOf(tid));
    }

    public static String getShareUrl(String tid)
    {
        return "";
    }
    
    public static void showMsg(String msg) {
    	Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show();
    }
}
