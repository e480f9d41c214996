/*
 * Adds the fields and paging shared by the forum API tasks: common query values, a page cursor,
 * and parsing of the JSON envelope. parse reads Version, Charset and the nested Message object,
 * then the Variables object. When all nine session fields in Variables can be read, the subclass
 * hook parseData handles the rest; otherwise one of two fallback hooks runs instead.
 */
package com.garvatro.bbs.http;

import android.text.TextUtils;

import com.garvatro.bbs.json.JSONObjectProxy;

import org.json.JSONException;

public class ZModelTask extends ZHttpTask {
	public String mobile = "no";
	public String version = "1";
	public String module = "hotthread";
	
	public int DEFAULT_ERROR = -1024;
	public int page = 1;
	public int pages = 1;
	public int total = 0;
	public int size = 10;
	
	/**
	 * Example: _total 45 with size 10 gives pages 5, and 40 gives 4. A total of zero or less
	 * resets page and pages to 1 but leaves total unchanged.
	 */
	protected void calculatePage(int _total) {
    	if (_total > 0) {
    		total = _total;
    		if (total % size > 0) {
    			pages = total / size + 1;
    		} else {
    			pages = total / size;
    		}
    	} else {
    		page = 1;
    		pages = 1;
    	}
	}
	
	/**
	 * parse calls this on an empty response. It sets size to 20, not the field's starting value of
	 * 10.
	 */
	public void resetValue() {
		page = 1;
		size = 20;
		pages = 1;
		total = 0;
		
		Version = -1;
		Charset = null;
		
		formhash = null;
		messageval = null;
		messagestr = null;
		
		member_uid = 0;
		member_username = null;
	}
	
	public boolean hasNextPage() {
		return (pages > 0 && page < pages);
	}
	public boolean hasPrevPage() {
		return (page > 1 && page <= pages);
	}
	public boolean hasFirstPage() {
		return (page > 1);
	}
	public boolean hasLastPage() {
		return (page < pages);
	}
	/**
	 * The page changes before execute is called, so if execute throws and false is returned, the
	 * new page stays set.
	 */
	public boolean goFirstPage() {
		if (page > 1) {
			page = 1;
			try {
				execute();
				return true;
			} catch (Exception e) { }
		}
		
		return false;
	}
	public boolean goLastPage() {
		if (page < pages) {
			page = pages + 1;
			try {
				execute();
				return true;
			} catch (Exception e) { }
		}
		
		return false;
	}
	public boolean goPrevPage() {
		if (hasPrevPage()) {
			page--;
			try {
				execute();
				return true;
			} catch (Exception e) { }
		}
		
		return false;
	}
	public boolean goNextPage() {
		if (hasNextPage()) {
			page++;
			try {
				execute();
				return true;
			} catch (Exception e) { }
		}
		
		return false;
	}
	/**
	 * Clamps page into range as a side effect, so page 6 of 5 becomes "5/5".
	 */
	public String formatPageNo() {
		if (page > pages) {
			page = pages;
		}
		return String.format("%d/%d", page, pages);
	}
	
	public int Version;
	public String Charset = null;
	
	public String formhash = null;
	public String messageval = null;
	public String messagestr = null;
	
	/**
	 * A response counts as successful only when the request succeeded and the server sent neither
	 * messagestr nor messageval.
	 */
	public boolean responseSuccess() {
		return (mOpCode == RCODE_OK 
				&& TextUtils.isEmpty(messagestr)
				&& TextUtils.isEmpty(messageval));
	}
	
	public String cookiepre = null;
	public String auth = null;
	public String saltkey = null; 
	public int member_uid = 0;
	public String member_username = null;
	public String groupid = null; 
	public String ismoderator = null;
	public String readaccess = null;
	
	@Override
	public void parse(String responseContent) throws JSONException {
		if (!TextUtils.isEmpty(responseContent)) {
			JSONObjectProxy obj = new JSONObjectProxy(responseContent);
			try {
				Version = obj.getInt("Version");
			} catch (Exception e) {
				Version = -1;
			}
			
			try {
				Charset = obj.getString("Charset");
			} catch (Exception e) {
				Charset = null;
			}
			
			// Message is read as a string and parsed again as its own object. If it is absent or
			// cannot be parsed, both message fields become null.
			try {
				JSONObjectProxy msg = new JSONObjectProxy(obj.getString("Message"));
				try {
					messageval = msg.getString("messageval");
				} catch (Exception e) {
					messageval = null;
				}

				try {
					messagestr = msg.getString("messagestr");
				} catch (Exception e) {
					messagestr = null;
				}
			} catch (Exception e) {
				messageval = null;
				messagestr = null;
			}

			// Any exception in this block is caught here and leads to parseExceptVariablesData,
			// including a JSONException thrown by a subclass's parseData, so it never reaches run
			// as -1000.
			try {
				JSONObjectProxy data = new JSONObjectProxy(obj.getString("Variables"));
				if (null != data) {
					if (parseVariablesSection(data)) {
						parseData(data);
					} else {
						parseNullVariablesData();
					}
				}
			} catch (Exception e) {
				parseExceptVariablesData();
			}
		} else {
			resetValue();
		}
	}
	
	/**
	 * Reads nine fields in order. If any read throws, all nine are reset to null or 0 and false is
	 * returned, so partial session values are never kept.
	 */
	private boolean parseVariablesSection (JSONObjectProxy data) {
		boolean needParseDataSecion = true;
		
		try {
			cookiepre = data.getString("cookiepre");
			auth = data.getString("auth");
			saltkey = data.getString("saltkey");
			member_uid = data.getInt("member_uid"); 
			member_username = data.getString("member_username");
			groupid = data.getString("groupid");
			formhash = data.getString("formhash");
			ismoderator = data.getString("ismoderator");
			readaccess = data.getString("readaccess");
		} catch (Exception e) {
			needParseDataSecion = false;

			cookiepre = null;
			auth = null;
			saltkey = null; 
			member_uid = 0;
			member_username = null;
			groupid = null; 
			formhash = null;
			ismoderator = null;
			readaccess = null;
		}
		
		return needParseDataSecion;
	}
	
	public void parseData(JSONObjectProxy data) throws JSONException {}
	public void parseNullVariablesData() {}
	public void parseExceptVariablesData() {}
}
