/*
 * Sends a GET request to a URL plus query string and returns the body as text, keeping a cookie
 * string stored through QuMiOfConnect. Saved cookies go out with the request, and Set-Cookie
 * headers from the reply are merged into the stored string by judgestr. Any failure logs and
 * returns null.
 */
package com.valneno.sdkoffer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class OUC {

	private static final String QuMi_URL_CONNECTION = "QuMiURLConnection";
	public String connectToURL(String path) {
		return connectToURL(path,"");
	}
	/**
	 * 请求地址并返回响应内容
	 * 
	 * @param urlString
	 * @param params
	 * @return -- 当前响应对应的信息
	 */
	public String connectToURL(String urlString, String params) {
		String httpResponse = null;
		HttpURLConnection connection = null;
		try {
			String requestURL = (urlString + params);
			// Only spaces are escaped, since params are appended unencoded.
			requestURL = requestURL.replaceAll(" ", "%20");

			URL httpURL = new URL(requestURL);
			connection = (HttpURLConnection) httpURL.openConnection();
			connection.setConnectTimeout(15000);

			connection.setReadTimeout(30000);

			
			String savedCookies = QuMiOfConnect.getcookie("qumicook", "offqumicook");
			if (savedCookies != null) {
					connection.setRequestProperty("Cookie", savedCookies);
			}
			connection.getResponseMessage();
			connection.connect();
						
			
			BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder sb = new StringBuilder();

			String line = null;
			while ((line = rd.readLine()) != null) {
				// Each line gets a trailing newline, so a non-empty body always ends with one.
				sb.append(line + '\n');
			}
			rd.close();
			
			httpResponse = sb.toString();// 最终返回的页面数据
			StringBuilder newCookies = new StringBuilder();
			// Header index 0 is the status line, whose key is null, so the scan starts at 1 and
			// stops at the first null key.
			int i=1;
            while (true) {
            	String temp = connection.getHeaderFieldKey(i);
                if(temp == null){
                	break;
                }else if(temp.equalsIgnoreCase("set-cookie")){
                String cookieVal = connection.getHeaderField(i);
                // Keeps only name=value, e.g. sid=abc; Path=/ becomes sid=abc.
                cookieVal = cookieVal.split(";")[0];
                if(cookieVal!=null) {
                newCookies.append(cookieVal).append("");
                newCookies.append(";");
                }
                }
                i++;
            } 
            if (newCookies.toString().length()!=0){
    		String mergedCookies = judgestr(savedCookies,newCookies.toString());
    		QuMiOfConnect.savecookie("qumicook", "offqumicook", mergedCookies);}
			return httpResponse;

		} catch (Exception e) {
			OL.e("sdk连接", "exception: 连不上服务器or木有网络");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return httpResponse;
	}
	/**
	 * Merges two name=value; lists. Old entries whose name (case-insensitive) appears in the new
	 * list are dropped, then each new entry is appended unless its value is deleted. Example: old
	 * a=1;b=2; and new b=3;c=deleted; give a=1;b=3;, so a deleted value removes the name entirely.
	 */
	private String judgestr(String savedCookies, String string2) {// 得到总的
		  
	    StringBuffer merged = new StringBuffer();
	    if(savedCookies==null){
		    return string2;
	    }else{
	     
	     String[] str1 = savedCookies.split(";");
	     String[] str2 = string2.split(";");
	     String[] ss = new String[str1.length+str2.length];
	    
	     
	     for(int i=0;i<str1.length;i++){
	      String[] str3 = str1[i].toString().split("=");// 每一个k
	      
	      boolean myflg =false;
	      for(int j=0;j<str2.length;j++){
	       String[] str4 = str2[j].toString().split("=");// 每一个k
	       
	       if(str3[0].equalsIgnoreCase(str4[0])){
	        myflg=true;
	       }
	      }
	      if(!myflg){
	       merged.append(str1[i].toString());
	       merged.append(";");
	      }
	     }
	     for(int j=0;j<str2.length;j++){
		       
		       String[] str3 = str2[j].toString().split("=");// 每一个k
		       
		       if(str3.length>1&&str3[1].equalsIgnoreCase("deleted")){
			      }else{
		       merged.append(str2[j].toString());
		       merged.append(";");

			      }
		      }
	     return merged.toString();
	    }
	    
   

	}
}
