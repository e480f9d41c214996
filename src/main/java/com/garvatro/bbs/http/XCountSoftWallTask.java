/*
 * Posts the wid and cr fields set by the caller as the body of a request to the host's
 * /app/softwall endpoint.
 */
package com.garvatro.bbs.http;

import com.garvatro.bbs.config.Configs;

/**
 * 把软件墙积分报告给本软件的服务器
 */
public class XCountSoftWallTask extends ZHttpTask {
	public String wid;
	public String cr;

	public XCountSoftWallTask() {
		mMethod = HTTP_POST;
		mUrl = Configs.GlobalHost + "/app/softwall?";
	}

	@Override
	public void putBodys() {
		putBody("wid", wid);
		putBody("cr", cr);
	}
}
