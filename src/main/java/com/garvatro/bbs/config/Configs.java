/*
 * Global static settings: the forum host, the API and avatar URLs built from it, the forum's
 * display name and the software-wall settings. GlobalHost and the URLs derived from it are fixed
 * when the class is first loaded, so bbs.host must be set before then.
 */
package com.garvatro.bbs.config;

/**
 * 全局配置
 */
public final class Configs {
	// 论坛地址，可用系统属性 bbs.host 指向别的服务器
	public static String GlobalHost = System.getProperty("bbs.host", "http://forum.example");
	// 手机接口地址，ZHttpTask 直接在后面拼接参数
	public static String GlobalUrl = GlobalHost + "/api/mobile/index.php?";
	/**
	 * {uid} stays in the string for callers to substitute.
	 */
	public static String AvatarUrl = GlobalHost + "/uc_server/avatar.php?uid={uid}&size=middle";
	public static String FormeName = "Garvatro论坛";
	// 软件墙类型: dianjin 或 qumi
	public static String MoneyType = "dianjin";
	// 当前版本号，与 AndroidManifest.xml 的 versionCode 相同
	public static int Version = 1;

	public static int DianJinID = 10001;
	public static String DianJinKey = "garvatro_dianjin_key";
	public static String QuMiID = "20001";
	public static String QuMiKey = "garvatro_qumi_key";

	public static int QuMiMoney = 0;
	public static float DianJinMoney = 0;
}
