/*
 * Checks that ZTViewThread turns the attach tags in a post into the image-link and file-box HTML,
 * with addresses under Configs.GlobalHost, and leaves a post without attachments as it is.
 */
package com.garvatro.bbs.http;

import static org.junit.Assert.assertEquals;

import com.garvatro.bbs.ForumTestCase;
import com.garvatro.bbs.config.Configs;

import org.junit.Test;

public class ZTViewThreadTest extends ForumTestCase {

	/**
	 * The message of row post on the first page of thread tid.
	 */
	private static String message(int tid, int post) throws Exception {
		ZTViewThread task = new ZTViewThread();
		task.tid = tid;
		runTask(task);
		return ((ZTViewThread.ZTPost) task.mItems.get(post)).message;
	}

	@Test
	public void attachTagsBecomeTheImageAndFileTemplates() throws Exception {
		String dir = Configs.GlobalHost + "/data/attachment/forum/";
		assertEquals("上周末去海边拍的，随手分享。<br /><a href=\"" + dir + "202406/08/seaside.jpg\"><img src=\""
				+ dir + "202406/08/seaside.jpg\" /></a>", message(3, 0));
		assertEquals("拍得真好看！", message(3, 1));
		assertEquals("测试版安装包在附件里，欢迎试用并反馈问题。<br /><div class=\"attach\"><img src=\""
				+ Configs.GlobalHost + "/static/image/filetype/zip.gif\" /> <a href=\"" + dir
				+ "202406/09/garvatro-bbs-beta.zip\">garvatro-bbs-beta.zip</a> <span>(1536.00 KB, 下载次数: 37)</span></div>",
				message(13, 0));
	}
}
