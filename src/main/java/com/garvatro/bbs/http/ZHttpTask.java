/*
 * Builds and sends one HTTP request on a worker thread, then reports the outcome through a Handler
 * message. Subclasses supply query pairs in putUrlSubjoins and form fields in putBodys, and
 * urlSubjoin and encodedBody rebuild both lists from scratch before encoding them. run then makes
 * up to five attempts, sending and collecting cookies kept in a static map that every task
 * instance shares. On success the response text goes to parse, and run always ends by posting a
 * TID_MSG message whose arg1 holds the final code.
 */
package com.garvatro.bbs.http;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.garvatro.bbs.common.NetUtils;
import com.garvatro.bbs.config.Configs;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class ZHttpTask implements Runnable {
	
	public static final String HTTP_GET = "GET";
	public static final String HTTP_POST = "POST";
	public static final String encode = "UTF-8";
	/**
	 * RCODE_NORMAL is the value mOpCode takes at the start of each run, before any attempt has
	 * finished.
	 */
	public static final int RCODE_NORMAL = -1;
	public static final int RCODE_OK = 0;
	
	public String mMethod = HTTP_POST;
	/**
	 * The encoded query from urlSubjoin is appended to this base as it stands; run adds no '?' or
	 * '&' of its own.
	 */
	protected String mUrl = Configs.GlobalUrl;
	protected ArrayList<BasicNameValuePair> mUrlSubjoin;
	protected ArrayList<BasicNameValuePair> mBodyes;
	
	/**
	 * Subclasses override this hook to add their query pairs through putUrlSubjoin. urlSubjoin
	 * calls it only after clearing the list, so pairs never pile up across runs.
	 */
	public void putUrlSubjoins() {}
	public void clearUrlSubjion() {
		if (null != mUrlSubjoin) {
			mUrlSubjoin.clear();
		}
	}
    /**
     * Encodes the freshly rebuilt pairs as application/x-www-form-urlencoded UTF-8 text, for
     * example "mobile=no&module=friend". Any exception is swallowed and null is returned, and run
     * then uses mUrl alone.
     */
    public String urlSubjoin() {
    	clearUrlSubjion();
    	putUrlSubjoins();
    	
        String ret = null;
        HttpEntity entity = null;
        try {
        	entity = new UrlEncodedFormEntity(mUrlSubjoin, encode);
			ret = stream2String(entity.getContent());
		} catch (Exception e) {}
        
        return ret;
    }
    
    public void putUrlSubjoin(String name, long value) {
    	String _value = String.valueOf(value);
    	putUrlSubjoin(name, _value);
    }
    public void putUrlSubjoin(String name, int value) {
    	String _value = String.valueOf(value);
    	putUrlSubjoin(name, _value);
    }
    /**
     * A pair with an empty or null name is dropped, but a null value is still stored. Duplicate
     * names are kept as separate pairs.
     */
    public void putUrlSubjoin(String name, String value) {
    	if (TextUtils.isEmpty(name)) {
    		return;
    	}
    	
    	if (mUrlSubjoin == null) {
    		mUrlSubjoin = new ArrayList<BasicNameValuePair>();
    	}
    	mUrlSubjoin.add(new BasicNameValuePair(name, value));
    }
    
    /**
     * Subclasses override this hook to add their form fields. encodedBody calls it after
     * clearBody, once per attempt.
     */
    public void putBodys() {}
    public void clearBody() {
    	if (null != mBodyes) {
    		mBodyes.clear();
    	}
    }
    public void putBody(String name, long value) {
    	String _value = String.valueOf(value);
    	putBody(name, _value);
    }
    public void putBody(String name, int value) {
    	String _value = String.valueOf(value);
    	putBody(name, _value);
    }
    public void putBody(String name, String value) {
    	if (TextUtils.isEmpty(name)) {
    		return;
    	}
    	
    	if (mBodyes == null) {
    		mBodyes = new ArrayList<BasicNameValuePair>();
    	}
    	mBodyes.add(new BasicNameValuePair(name, value));
    }
    /**
     * run calls this inside its retry loop, so clearing before filling keeps each attempt's body
     * from repeating fields. Returns null when encoding throws.
     */
    public String encodedBody() {
    	clearBody();
    	putBodys();

        String ret = null;
        HttpEntity entity = null;
        try {
        	entity = new UrlEncodedFormEntity(mBodyes, encode);
			ret = stream2String(entity.getContent());
		} catch (Exception e) {}
        
        return ret;
    }
    /**
     * Measures mBodyes as it was last filled, without calling putBodys. Returns 0 if encoding
     * throws.
     */
    public long getBodyLength() {
    	long ret = 0;
    	HttpEntity entity = null;
        try {
        	entity = new UrlEncodedFormEntity(mBodyes, encode);
			ret = entity.getContentLength();
		} catch (Exception e) {}
        
        return ret;
    }
    
    /**
     * mOpCode takes this value after an InterruptedException, and the retry loop stops on it just
     * as it does on success.
     */
    public static final int InterruptCode = 2;
    /**
     * Cancellation flag checked between blocking steps. The thread's interrupt status is read
     * without clearing it, so the tries that follow stop too.
     */
    public class InterruptObject {
		public volatile boolean mInterrupted = false;
		
		private boolean isInterrupted() {
			return mInterrupted || Thread.currentThread().isInterrupted();
		}
		
		public void peekInterruptStatus() throws InterruptedException {
			if (isInterrupted()) {			
				throw new InterruptedException("User was cancelled the thread");
			}
		}
		
		public void interrupt() {
			mInterrupted = true;
		}
		
		public void reset() {
			mInterrupted = false;
		}
	}
    
    public OnEventListener mListener = null;
    /**
     * The Handler is created without a Looper argument, so it binds to the Looper of the thread
     * that constructs the task, and onFinished runs on that thread. Constructing the task on a
     * thread without a Looper throws.
     */
    protected Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		if (mListener != null) {
                mListener.onFinished(msg);
            }
    	}
    };
    public void setOnEventListener(OnEventListener listener) {
    	mListener = listener;
    }
    public interface OnEventListener {
        void onFinished(Message msg);
    }
    
    /**
     * Each task instance has its own flag. run clears it at the start, so a flag set before run
     * begins has no effect.
     */
    private InterruptObject mInterruptObject = new InterruptObject();
    
    public void reset() {
    	mInterruptObject.reset();
    }
    
    /**
     * Hands this Runnable to ZExecutor. run does the work, and the result arrives later through
     * mHandler.
     */
    public void execute() throws Exception {
    	ZExecutor.getInstance().execute(this);
    }
    
    public static final int TIME_OUT_DEALY = 30000;
    public static final int TID_MSG = 1;
    public static final int TID_TIMEOUT = 2;
    
    /**
     * msg.obj carries the task itself so a listener can read its parsed fields. arg1 is the op
     * code, and arg2 is noparm, which run always passes as 0.
     */
    private void feedbackMsg(int what, int rcode, int noparm) {
    	if (mHandler == null) {
    		return;
    	}
    	
    	Message msg = mHandler.obtainMessage();
        msg.what = what;
        msg.obj = this;
        msg.arg1 = rcode;
        msg.arg2 = noparm;
        mHandler.sendMessage(msg);
    }
    
    /**
     * mOpCode holds the result of the latest attempt: RCODE_OK or InterruptCode; -2 when there is
     * no connection; -3 when the stream is null; -500 for a status outside 200..206; -20, -40 or
     * -50 for caught exceptions; and -1000 when parse throws.
     */
    protected int mOpCode = RCODE_NORMAL;
    public void parse(String response) throws JSONException {}
    
    /**
     * Builds the URL once, then retries the connection, encoding the body anew inside each
     * attempt. For example, a server that answers 404 every time leaves mOpCode at -500 after five
     * attempts, and parse is skipped.
     */
    @Override
    public void run() {
    	Log.d("TAG", "Task->run");
    	reset();
    	
    	mOpCode = RCODE_NORMAL;
        String ret = null;
        StringBuffer sbUrl = new StringBuffer();        
        sbUrl.append(mUrl);
        
        String tmp = urlSubjoin();
        if (!TextUtils.isEmpty(tmp)) {
        	sbUrl.append(tmp);
        }
		Log.d("TAG", "the url is =>" + sbUrl.toString());
		
		// Up to five attempts until a request succeeds
		int count = 5;
		// The loop exits on the first RCODE_OK or on an interrupt. Any other failure, such as a
		// non-2xx status, uses up one of the five tries.
		while(mOpCode != RCODE_OK && mOpCode != InterruptCode && (count-- > 0)) {
			InputStream is = null;
			// A null connection from NetUtils counts as a failed attempt with code -2.
			HttpURLConnection con = NetUtils.getConncetion(sbUrl.toString());
	        
			if (con != null) {	
				try {
					con.setDoInput(true);
					
					// All stored cookies go out in one Cookie header, such as "sid=1;lang=en;".
					// When none are stored the string is empty and no header is added.
					ret = getCookieString();
					if (!TextUtils.isEmpty(ret)) {
						con.addRequestProperty("Cookie", ret);
					}
					Log.d("TAG", "the cookie names are =>" + mCookies.keySet());
					
					// ret is reused to hold the response, so it is cleared after serving as the
					// cookie string.
					ret = null;
					con.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 2.1-update1; en-us; sdk Build/ECLAIR) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
					
				 	// The request method is set only here, for POST with a non-empty body.
				 	// Otherwise HttpURLConnection keeps its default GET, so a POST task whose body
				 	// encodes empty is sent as GET.
				 	if (mMethod.equals(HTTP_POST)) {
				 		String body = encodedBody();
						if (!TextUtils.isEmpty(body)) {
							Log.d("TAG", "the body length is =>" + body.length());
							con.setDoOutput(true);
							con.setUseCaches(false);
							
							con.setRequestMethod(mMethod);
							con.setInstanceFollowRedirects(true);
							con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							
							byte[] bytes = body.getBytes(encode);
							// Content-Length counts UTF-8 bytes, not characters, so a multi-byte
							// value gives a larger number than body.length().
							con.setRequestProperty("Content-Length", Integer.toString(bytes.length));
							DataOutputStream dos = new DataOutputStream(con.getOutputStream());
							dos.write(bytes);
							dos.flush();
							dos.close();
						}
				 	}
				 	
					// Checked both before and after the blocking getResponseCode call, so a
					// cancellation raises InterruptedException and ends the loop with
					// InterruptCode.
					mInterruptObject.peekInterruptStatus();				
					int responseCode = con.getResponseCode();
					Log.d("TAG", "DefaultClient->httpRequest->responseCode is ->" + responseCode);
					
					mInterruptObject.peekInterruptStatus();
					if (200 <= responseCode && responseCode <= 206) {
						Map<String, List<String>> responseHeaders = con.getHeaderFields();
						if (!responseHeaders.isEmpty()) {
							Log.d("TAG", "DefaultClient->httpRequest->output these key->");
							// HttpURLConnection reports the status line under a null key, which
							// the isEmpty check skips. Only the first key equal to Set-Cookie,
							// ignoring case, is read, and all its values go to saveCookies.
							for (String key: responseHeaders.keySet()) {
								if (TextUtils.isEmpty(key)) {
									continue;
								}
								
								if (key.compareToIgnoreCase(COOKIE_KEY) == 0) {
									saveCookies(responseHeaders.get(key));
									break;
								}
							}
						} else {
							Log.d("TAG", "DefaultClient->httpRequest->output these key->is null");
						}
						
						Log.d("TAG", "DefaultClient->httpRequest->getInputStream->");
						is = con.getInputStream();
							
						if (is != null) {
							ret = stream2String(is);
							mOpCode = RCODE_OK;
						} else {
							mOpCode = -3;
						}
					} else {
						mOpCode = -500;
					}
				} catch (NullPointerException npe) {
					Log.d("TAG", "NullPointerException->" + npe.toString());
					mOpCode = -20;
				} catch (InterruptedException ie) {
					Log.d("TAG", "InterruptedException->" + ie.toString());
					mOpCode = InterruptCode;
				} catch (IOException ioe) { 
					Log.d("TAG", "IOException->" + ioe.toString());
					mOpCode = -40;
				} catch (Exception e) {
					Log.d("TAG", "Exception->" + e.toString());
					mOpCode = -50;
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) { }
						is = null;
					}
					if (con != null) {
						con.disconnect();
					}
				}
			} else {
				mOpCode = -2;
			}
		}
		
		Log.d("TAG", "http task request error code is -> " + mOpCode);
		// parse runs only after success, even when the body is empty. A JSONException from it
		// replaces RCODE_OK with -1000, and the message is posted either way.
		if (mOpCode == RCODE_OK) {
			if (!TextUtils.isEmpty(ret)) {
				Log.d("TAG", "the response length is =>" + ret.length());
			} else {
				Log.d("TAG", "ret is null--------------------------------");
			}
			
			try {
				parse(ret);
			} catch (JSONException e) {
				mOpCode = -1000;
		    }
        }
		feedbackMsg(TID_MSG, mOpCode, 0);
    }
    
    /**
     * Reads UTF-8 text line by line and rejoins the lines with '\n', adding no trailing newline,
     * so "a\r\nb\r\n" becomes "a\nb". The interrupt flag is checked once per line. A null stream
     * throws NullPointerException, which run maps to -20.
     */
    private String stream2String(InputStream stream)
            throws InterruptedException, IOException, NullPointerException {
    	Log.d("TAG", "ResponseFirst->asString()");
		if (null == stream) {
			Log.d("TAG", "ResponseFirst->asString()->null == stream->");
			throw new NullPointerException();
		}
        BufferedReader br = new BufferedReader(new InputStreamReader(stream, encode));
        StringBuffer buf = new StringBuffer();
        String line;
        line = br.readLine();
        while (null != line) {
        	mInterruptObject.peekInterruptStatus();
            buf.append(line);
            line = br.readLine();
            if(line != null){
            	buf.append("\n");
            }
        }
        return buf.toString();
    }
    
    public final static String COOKIE_KEY = "Set-Cookie";
    
    /**
     * The map is static, so cookies saved by any task are sent by every later task until
     * removeCookies is called. A later cookie with the same name overwrites the earlier value.
     */
    private static HashMap<String, String> mCookies = new HashMap<String, String>();
    public static void removeCookies() {
    	mCookies.clear();
    }
    /**
     * A cookie needs at least one ';' attribute, and its first part must split into name and
     * value at its first '='; otherwise it is skipped. For "a=b=c; path=/" "a"→"b=c" is kept.
     */
    public static void saveCookies(List<String> cookies) {
    	for (int i = 0, n = cookies.size(); i < n; ++i) {
    		String[] cookieParts = cookies.get(i).split(";");
    		if (cookieParts.length <= 1) {
    			continue;
    		}
    		
    		String[] nameValue = cookieParts[0].split("=", 2);
			if (nameValue.length <= 1) {
    			continue;
			}
			mCookies.put(nameValue[0], nameValue[1]); 
		}
    	
    	Log.d("TAG", "-------------------------------");
		Log.d("TAG", mCookies.keySet().toString());
		Log.d("TAG", "\n\n\n\n\n");
		Log.d("TAG", "-------------------------------");
    }
    /**
     * Entries come out in HashMap iteration order, each written as name=value followed by ';'.
     */
    public static String getCookieString() {
    	StringBuffer sbBuffer = new StringBuffer();
    	Iterator<Map.Entry<String, String>> it = mCookies.entrySet().iterator(); 
	    while (it.hasNext()) 
	    { 
	    	Map.Entry<String, String> entry = it.next(); 
	    	sbBuffer.append(entry.getKey().toString());
	    	sbBuffer.append("=");
	    	sbBuffer.append(entry.getValue().toString());
	    	sbBuffer.append(";");
	    } 
    	
	    return sbBuffer.toString();
    }

}
