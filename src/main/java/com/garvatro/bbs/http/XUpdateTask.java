/*
 * Asks the host's /app/update endpoint, sending Configs.Version, and parses version, upgrade and
 * wnm from the JSON reply.
 */
package com.garvatro.bbs.http;

import android.text.TextUtils;

import com.garvatro.bbs.config.Configs;
import com.garvatro.bbs.json.JSONObjectProxy;

import org.json.JSONException;

/**
 * 向本软件的服务器查询最新版本
 */
public class XUpdateTask extends ZHttpTask {
	public String version;
	public String upgrade;
	public String wnm;

	public XUpdateTask() {
		mMethod = HTTP_GET;
		mUrl = Configs.GlobalHost + "/app/update?";
	}

	@Override
	public void putUrlSubjoins() {
		putUrlSubjoin("version", Configs.Version);
	}

	public boolean responseSuccess() {
		// A reply counts only with an OK code and a non-empty version.
		return mOpCode == RCODE_OK && !TextUtils.isEmpty(version);
	}

	@Override
	public void parse(String response) throws JSONException {
		// Each getString throws when its key is missing, so all three fields must be present for
		// parse to finish.
		JSONObjectProxy obj = new JSONObjectProxy(response);
		version = obj.getString("version");
		upgrade = obj.getString("upgrade");
		wnm = obj.getString("wnm");
	}
}
