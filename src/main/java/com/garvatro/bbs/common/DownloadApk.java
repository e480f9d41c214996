/*
 * Downloads an application update package from a URL on a background thread while a dialog shows
 * the percentage done, then launches the system package installer on the saved file. A caller
 * builds it with an Activity, sets the URL with setDownloadUrl, then calls start. start runs
 * download, which builds the dialog on the calling thread and spawns a worker that opens the
 * connection through getConnection. The worker and the UI share the static dialog and error text,
 * plus the instance flags isStop and success. When the download does not succeed, the URL is
 * passed to an ACTION_VIEW intent, and the error text appears in a toast only if that intent
 * fails.
 */
package com.garvatro.bbs.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Proxy;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.garvatro.bbs.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

public final class DownloadApk
{
    /**
     * Request code passed to startActivityForResult when launching the installer, so the host
     * Activity can recognise that result in onActivityResult.
     */
    public static final int DOWNLOAD_APK_REQUEST_CODE = 15; // 下载IM版本更新包

    public static final String JDSELLERIM_DOWNLOAD_TITLE = "正在下载应用程序升级包";
    private static final CharSequence WAIT_DOWNLOAD = "等待下载中，请稍后...";
    public static final String DOWNLOADED = "已下载 : ";

    /**
     * Static, so one dialog reference is shared by all instances; dismissProgressDialog, the
     * dismiss listener and the worker's progress updates all read or clear this same field.
     */
    private static AlertDialog mProgressDialog;

    /**
     * Static error text written by the worker thread and read on the UI thread only when the
     * fallback intent fails; reset to empty at the start of each download.
     */
    private static String errorInfo;

    public static String TAG = DownloadApk.class.getSimpleName();

    /**
     * Set to true by the dismiss listener on any dismissal, whether from cancel or from the
     * success path; the copy loop checks it before writing each chunk.
     */
    private boolean isStop = false;
    /**
     * Becomes true only when the read loop reaches end of stream without isStop set, and decides
     * between the install branch and the fallback branch.
     */
    private boolean success = false;

    private DownloadApkStateListener listener;

    private String downloadUrl;

    private Activity context;

    /** 配置代理地址 */
    static String proxyHost = Proxy.getDefaultHost();
    /** 配置代理端口号. */
    static int proxyPort = Proxy.getDefaultPort();
    /** 下载连接超时设置 */
    private static int connectionTimeout = 60000;
    /** 下载时读超时设置 */
    private static int readTimeout = 60000;

    /**
     * The context must be an Activity because the code calls runOnUiThread and
     * startActivityForResult on it.
     */
    public DownloadApk(Activity context)
    {
        this.context = context;
    }

    /**
     * 获取链接.
     * @param url 链接地址
     * @return 链接
     */
    public static HttpURLConnection getConnection(String url)
    {
        // Returns null when url is empty or when building the URL or opening the connection
        // throws; the exception is only printed, so callers must cope with null.
        HttpURLConnection con = null;

        if(!TextUtils.isEmpty(url))
        {
            java.net.Proxy proxy = null;

            try
            {
                // A proxy is used only when the platform default host is non-null and non-empty;
                // its address is created unresolved, so no DNS lookup happens at this point.
                if ((null == proxyHost) || ("".equals(proxyHost)))
                {
                    con = (HttpURLConnection)(new URL(url).openConnection());
                }
                else
                {
                    proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,
                            InetSocketAddress.createUnresolved(proxyHost, proxyPort));
                    con = (HttpURLConnection)(new URL(url).openConnection(proxy));
                }

                // Both timeouts are 60000 ms, so a connect or a single blocking read waits at most
                // 60 seconds before a SocketTimeoutException.
                con.setConnectTimeout(connectionTimeout);
                con.setReadTimeout(readTimeout);
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return con;
    }

    private void download()
    {
        // Any dialog left from an earlier run is closed first, because the static reference is
        // about to be overwritten.
        dismissProgressDialog();

        // With an empty URL no dialog is shown, no thread starts and the listener is never called.
        if(!TextUtils.isEmpty(downloadUrl))
        {
            mProgressDialog = new AlertDialog.Builder(context).setTitle(JDSELLERIM_DOWNLOAD_TITLE).create();

            // The back key and outside touches cannot close the dialog. Only the cancel button or
            // the dismiss calls in this class close it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(WAIT_DOWNLOAD);
            mProgressDialog.setButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Dismissing fires the dismiss listener that the worker registered, which sets
                    // isStop so the copy loop stops at its next chunk.
                    dismissProgressDialog();
                }
            });

            mProgressDialog.show();

            Thread loadLeBookThread = new Thread()
            {
                @SuppressWarnings("resource")
                public void run()
                {
                    StringBuilder sbFilePath = new StringBuilder();

                    // The target path is the FileUtils temporary directory plus a fixed file name,
                    // so every download writes to the same file.
                    sbFilePath.append(FileUtils.getDirTemporary());
                    sbFilePath.append("/");
                    String fileName = "1704740A-CFDA-4fe0-96B1-DF34A9A13F17.apk";
                    sbFilePath.append(fileName);
                    final String leBookFileName = sbFilePath.toString();

                    // Registered from the worker after show(). It runs on every dismissal,
                    // including the success and fallback paths, so onFinish is reached on each
                    // outcome, after a one-second pause.
                    mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            isStop = true;

                            try
                            {
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException e)
                            {
                            }

                            if (listener != null)
                            {
                                listener.onFinish();
                            }

                            // Also nulls the static reference, so progress updates that arrive
                            // later are skipped by their null check.
                            mProgressDialog = null;
                        }
                    });

                    HttpURLConnection connection = null;

                    // Cleared so that text from an earlier download cannot appear in this
                    // download's toast.
                    errorInfo = "";

                    try
                    {
                        // If getConnection returned null, getResponseCode throws a
                        // NullPointerException, which the catch-all below reports as unknown error
                        // 1.
                        connection = getConnection(downloadUrl);
                        final int responseCode = connection.getResponseCode();

                        // Any status from 200 through 206 is accepted. Other codes, including
                        // redirects, record the code in errorInfo and go to the fallback.
                        if ((responseCode >= 200) && (responseCode <= 206))
                        {
                            InputStream is = connection.getInputStream();
                            final long size = connection.getContentLength();
                            BufferedInputStream bis = new BufferedInputStream(is);

                            // getContentLength returns -1 when the length is unknown. In that
                            // case, or for zero, nothing is written, success stays false and
                            // errorInfo stays empty, so the browser-style fallback runs.
                            if ((null != bis) && (0 < size))
                            {
                                File file = new File(leBookFileName);

                                // The old file is deleted first, so bytes from an earlier,
                                // cancelled run are never mixed with the new download.
                                if (file.exists())
                                {
                                    file.delete();
                                }

                                try
                                {
                                    file.createNewFile();

                                    FileOutputStream fileOutputStream = null;

                                    try
                                    {
                                        fileOutputStream = new FileOutputStream(file);

                                        if (null != fileOutputStream)
                                        {
                                            byte[] buf = new byte[4096];
                                            int ch = -1;
                                            long count = 0;

                                            try
                                            {
                                                while ((ch = bis.read(buf)) != -1)
                                                {
                                                    // On cancel the stream is closed and run returns at
                                                    // once, which skips both the install and the
                                                    // fallback. The partial file stays on disk.
                                                    if (isStop)
                                                    {
                                                        if (null != fileOutputStream)
                                                        {
                                                            fileOutputStream.flush();
                                                            fileOutputStream.close();
                                                        }

                                                        return;
                                                    }

                                                    fileOutputStream.write(buf, 0, ch);
                                                    count += ch;

                                                    // Copied into a final local so the UI-thread
                                                    // Runnable shows this chunk's count rather than a
                                                    // later one.
                                                    final long progressL = count;

                                                    context.runOnUiThread(new Runnable()
                                                    {
                                                        public void run()
                                                        {
                                                            if (null != mProgressDialog)
                                                            {
                                                                // Long arithmetic keeps count times 100 from
                                                                // overflowing. For example, 500000 of 2000000 bytes
                                                                // gives 500000*100/2000000 = 25%, truncated toward
                                                                // zero.
                                                                mProgressDialog.setMessage(DOWNLOADED + (progressL * 100 / size) + "%");
                                                            }
                                                        }
                                                    });
                                                }

                                                // A cancel that lands after the last chunk but
                                                // before this check still leaves success false.
                                                if (!isStop)
                                                {
                                                    success = true;
                                                }
                                            }
                                            catch (IOException e)
                                            {
                                                // A read failure is recorded, but the stream is
                                                // still flushed and closed below and success stays
                                                // false.
                                                errorInfo = "网络读取异常\n\n异常信息如下：\n" + e.toString();
                                            }

                                            fileOutputStream.flush();
                                            fileOutputStream.close();
                                        }
                                    }
                                    catch (FileNotFoundException e)
                                    {
                                        errorInfo = "写入文件[" + leBookFileName + "]失败\n\n异常信息如下：\n" + e.toString();
                                    }
                                }
                                catch (IOException e)
                                {
                                    errorInfo = "文件[" + leBookFileName + "]创建失败\n\n异常信息如下：\n" + e.toString();
                                }
                            }
                        }
                        else
                        {
                            errorInfo = "服务端返回异常,返回码：" + responseCode;
                        }
                    }
                    catch (Exception e)
                    {
                        // ConnectException is a subclass of SocketException, so it must be tested
                        // before the general SocketException branch to get its own message.
                        if (e instanceof ConnectException)
                        {
                            errorInfo = "连接服务器失败";
                        }
                        else if (e instanceof SocketTimeoutException)
                        {
                            errorInfo = "连接服务器超时";
                        }
                        else if(e instanceof SocketException)
                        {
                            String info = e.getMessage();
                            if (!TextUtils.isEmpty(info))
                            {
                                // The message is matched by substring in this order and the first
                                // hit wins. For example, "Connection reset by peer" contains
                                // neither "refused" nor "close", so it maps to the read/write
                                // error text.
                                if (info.contains("refused"))
                                {
                                    errorInfo = "连接服务器被拒绝";
                                }
                                else if (info.contains("close"))
                                {
                                    errorInfo = "连接被关闭";
                                }
                                else if (info.contains("reset"))
                                {
                                    errorInfo = "数据读写出错";
                                }
                                else if (info.contains("pipe"))
                                {
                                    errorInfo = "网络异常";
                                }
                                else
                                {
                                    errorInfo = "连接服务器异常";
                                }
                            }
                            else
                            {
                                errorInfo = "未知错误 2";
                            }
                        }
                        else
                        {
                            errorInfo = "未知错误 1 ";
                        }

                        // The raw exception text is appended to the mapped message, so the toast
                        // shows both.
                        Log.e(TAG, "Exception url ->" + downloadUrl, e);
                        errorInfo += "\n\n异常信息如下：\n" + e.toString();
                    }
                    finally
                    {
                        // Runs on every exit from the try, including the early return on cancel.
                        if (connection != null)
                        {
                            connection.disconnect();
                        }
                    }

                    // Both outcomes switch to the UI thread because the dialog, the toast and the
                    // activity launches are all done there.
                    if (success)
                    {
                        context.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                dismissProgressDialog();

                                // 安装
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                // Starts the installer with a file Uri and the APK MIME type; the
                                // result returns to the Activity under DOWNLOAD_APK_REQUEST_CODE.
                                i.setDataAndType(Uri.fromFile(new File(leBookFileName)),
                                        "application/vnd.android.package-archive");
                                context.startActivityForResult(i, DOWNLOAD_APK_REQUEST_CODE);
                            }
                        });
                    }
                    else
                    {
                        context.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                dismissProgressDialog();

                                try
                                {
                                    // On failure the URL is first offered to whatever activity
                                    // handles ACTION_VIEW for it; the toast appears only if
                                    // starting that activity throws.
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(downloadUrl));
                                    context.startActivity(intent);
                                }
                                catch (Exception e)
                                {
                                    if (!TextUtils.isEmpty(errorInfo))
                                    {
                                        Toast.makeText(context, "升级包下载失败," + errorInfo, Toast.LENGTH_LONG).show();
                                    }
                                    else
                                    {
                                        Toast.makeText(context, "升级包下载失败", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                    }
                }
            };

            loadLeBookThread.start();
        }
    }

    public void setDownloadUrl(String downloadUrl)
    {
        this.downloadUrl = downloadUrl;
    }

    public static void dismissProgressDialog()
    {
        // Errors from dismiss are swallowed, and the reference is nulled either way, so repeated
        // calls do nothing.
        if (null != mProgressDialog)
        {
            try
            {
                mProgressDialog.dismiss();
            }
            catch (Exception e)
            {
            }

            mProgressDialog = null;
        }
    }

    public void start(DownloadApkStateListener listener)
    {
        // With no Activity nothing is downloaded, and the listener is told to finish at once.
        if (context != null)
        {
            download();
            // Stored after download() returns; the dismiss callback reads this field when it
            // fires, not when it is registered.
            this.listener = listener;
        }
        else if (listener != null)
        {
            listener.onFinish();
        }
    }

    /**
     * Replaces the listener that start stored; the dismiss callback uses whichever listener is set
     * when it fires.
     */
    public void setListener(DownloadApkStateListener listener)
    {
        this.listener = listener;
    }

    /**
     * A single callback, invoked by the dismiss listener on each dialog dismissal, or directly by
     * start when there is no Activity.
     */
    public interface DownloadApkStateListener
    {
        void onFinish();
    }
}
