/*
 * Entry point for offer-wall and points features. Each ConnectQuMi overload stores the context and
 * creates a new instance, whose constructor sends the connection request through
 * QuMiConnectRequester, plus a new QuMiOffersService, replacing earlier ones. Instance methods
 * forward to that service, so a ConnectQuMi call must come before showOffers or any points call.
 * The context-only overload reads its credentials from manifest meta-data.
 */
package com.valneno.sdkoffer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class QuMiOfConnect 
{
	private static QuMiOfConnect qumiConnectInstance = null;
	private static QuMiOffersService qumiOffers = null;
	private static Context con;

	public static QuMiOfConnect getQumiConnectInstance()
	{
		return qumiConnectInstance;
	}
	private QuMiOfConnect(Context context, String appid, String appsec, String chnnelid)
	{   con = context;
		QuMiConnectRequester.requestQuMiConnect(context, appid, appsec, chnnelid);
	}
	public QuMiOfConnect(Context context, String appid, String appsec)
	{   con = context;
		QuMiConnectRequester.requestQuMiConnect(context, appid, appsec, null);
	}
	private QuMiOfConnect(Context context, String appid, String appsec, String chnnelid, String usname)
	{   con = context;
		QuMiConnectRequester.requestQuMiConnect(context, appid, appsec, chnnelid, usname);
	}
	public void setUserName(String username){
	}
	/**
	 * Returns false whatever the request does; queryflg reads QuMiConnectRequester.toreturn
	 * instead.
	 */
	public static boolean ConnectQuMi(Context context, String appid, String appsec, String chnnelid)
	{	
		con = context;
		qumiConnectInstance = new QuMiOfConnect(context, appid, appsec, chnnelid);
		qumiOffers = new QuMiOffersService(context);
		return false;
	}
	public static boolean ConnectQuMi(Context context, String appid, String appsec)
	{	
		con = context;
		qumiConnectInstance = new QuMiOfConnect(context, appid, appsec);
		qumiOffers = new QuMiOffersService(context);
		return false;
	}
	
	/**
	 * 从清单的 meta-data 中读取 appid、appsec、渠道和用户名后连接
	 * @param context
	 */
	public static void ConnectQuMi(Context context)
	{   con = context;
		String appid = "" ;
		String appsec = "";
		int channel = 0;
		String userName = "";
		try {
			// Missing string keys give null appid or appsec and a missing channel gives 0; if the
			// manifest has no meta-data at all, metaData is null and the NullPointerException is
			// not caught here. After NameNotFoundException the ids stay empty and the channel is
			// 0.
			ApplicationInfo apinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			appid = apinfo.metaData.getString("QuMiappid"); 
			appsec = apinfo.metaData.getString("QuMiappsec");
			channel = apinfo.metaData.getInt("QuMiChannel");
			 userName = apinfo.metaData.getString("QMUserAccountName");
			 if(userName == null){
			 userName = "";
			 }
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The channel number is sent as text, for example 12 becomes "12".
		QuMiOfConnect.ConnectQuMi(context, appid, appsec, channel+"", userName);
	}
	public static boolean queryflg(){
	return QuMiConnectRequester.toreturn;
		
	}
	public static void ConnectQuMi(Context context, String appid, String appsec, String chnnelid, String usname){
		con = context;
		qumiConnectInstance = new QuMiOfConnect(context, appid ,appsec ,chnnelid ,usname);
		qumiOffers = new QuMiOffersService(context);
	}
	public void checkUpdate()
	{

	}
	
	public void showOffers(QuMiNotifier notifier)
	{
		// qumiOffers is null until a ConnectQuMi call, so this throws NullPointerException before
		// one.
		qumiOffers.showOffers(notifier);
	}
	/**
	 * 通过回调返回积分
	 * @param notifier
	 */
	public void showpoints(QuMiNotifier notifier)
	{   
		qumiOffers.showpoints(notifier);
	}
	/**
	 * 查询当前积分
	 * @return
	 */
	public int showpoints()
	{   
		// Calls the static service method, so it does not need this instance's service.
		return QuMiOffersService.showpoints();
	}
	/**
	 * 奖励积分
	 * @param notifier
	 * @param amout
	 */
	public void awardPoints(QuMiNotifier notifier, int amout)
	{
		qumiOffers.awardQmMiPoints(notifier, amout);
	}
	/**
	 * 消耗积分
	 * @param notifier
	 * @param amout
	 */
	public void spendPoints(QuMiNotifier notifier, int amout)
	{
		qumiOffers.spendQmMiPoints(notifier, amout);
	}
//下面为向客户提供的回写cookies的接口
public static String getcookie(String cacheName, String Key){

		// Uses this class's own static context, set by ConnectQuMi, not the one kept by
		// QuMiConnect.
		AdIdCache banAdCache = new AdIdCache(con, cacheName);

		String tmstring = banAdCache.getValue(Key);
		
		return tmstring;
	}
		

public static void savecookie(String cacheName, String Key, String value){
	AdIdCache banAdCache = new AdIdCache(con, cacheName);

	banAdCache.putValue(Key, value);

}
	
}
