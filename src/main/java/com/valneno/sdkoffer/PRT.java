/*
 * Reacts to package installs by launching the new app and sending an activation report for the ad
 * that led to it. It compares the finish times stored for pop-up and banner downloads of that
 * package. A later banner time picks the ids in qumibannerid; otherwise it uses the pop-up ids
 * that ODPU saved in qmppid. The report is sent straight from onReceive, and the reply's state is
 * only logged.
 */
package com.valneno.sdkoffer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

public class PRT extends BroadcastReceiver {
	Context ctxa;
	private String displayAdURLParams;
	public PRT(Context ctx) {
		ctxa=ctx;
		// Params are captured once here, so later changes in BCC don't reach this receiver.
		displayAdURLParams=BCC.getURLParams();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
			// The data string reads package:<name>; dropping its first 8 characters leaves the
			// name.
			String packageName = intent.getDataString().substring(8);
			Intent mIntent = context.getPackageManager()
					.getLaunchIntentForPackage(packageName);
			// A package with no launcher activity gives null and is not started.
			if (mIntent != null) {
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(mIntent);
			}
			SA appstats = new SA(ctxa, "qumiAppStats");
			long popdtime = appstats.getLong("po"+ packageName + "dFinishTime");
			long bandtime = appstats.getLong( packageName + "dFinishTime");
			// Skipped only when both times equal 1111111111; otherwise the newer time decides
			// which ad gets credit, and equal times fall to the pop-up branch.
			if(popdtime!=1111111111||bandtime!=1111111111){
				if(popdtime<bandtime){
				
				BS banAdCache = new BS(ctxa, "qumibannerid");
				//通知逻辑
				String adId = banAdCache.getValue("ban" + packageName);
				String tid = banAdCache.getValue("bant" + packageName);
				if (adId != null) {
					//通知激活
					try {
						String result = BDS.connectToURL(
								"http://apt.adnetwork.example/api/sdk/stat/actived?",
								displayAdURLParams + "&ad_id=" + adId
								+ "&track_id=" + tid+ "&from=banner"
								+ "&");
						// A null reply ends processing, while a reply without a state field throws
						// into the catch and is printed.
						if (result == null) {
							Log.i("active", "通知失败或者无返回");
							return;
						}
						JSONObject objAnnounceInstalled = new JSONObject(result);
						String status = objAnnounceInstalled.getString("state");
						if (status.equalsIgnoreCase("success")) {
							QL.i("dev激活通知banner", "安装通知 成功 ");

						} else if (status.equalsIgnoreCase("error")) {
							QL.i("dev激活通知banner", "安装通知 失败 ");
						}

						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			
			
				}else{
				BS banAdCache = new BS(ctxa, "qmppid");
				// 通知逻辑
				String adId = banAdCache.getValue("pop" + packageName);
				String tid = banAdCache.getValue("popt" + packageName);
				if (adId != null) {// 通知激活
					try {
						String result = BDS.connectToURL(
								"http://cut.adnetwork.example/api/sdk/intercut/stat/actived?",
								displayAdURLParams + "&ad_id=" + adId
										+ "&track_id=" + tid + "&from=intercut"
										+ "&");
						if (result == null) {
							Log.i("active", "通知失败或者无返回");
							return;
						}
						JSONObject objAnnounceInstalled = new JSONObject(
								result);
						String status = objAnnounceInstalled.getString("state");
						if (status.equalsIgnoreCase("success")) {
							QL.i("dev激活通知pop", "激活通知 成功 ");

						} else if (status.equalsIgnoreCase("error")) {
							QL.i("dev激活通知pop", "激活通知 失败 ");
						}

						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Only the pop-up branch logs a missing ad id.
					Log.e("读取", "未读取到参数");
				}
			}
			}
		}
	}
}
