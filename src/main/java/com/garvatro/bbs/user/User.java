/*
 * Holds one shared name and password pair, created lazily by getInst.
 */
package com.garvatro.bbs.user;

public final class User {
private static User mIntance;

public String mName;
public String mPwd;

	public static synchronized User getInst() {
		if (mIntance == null)
			mIntance = new User();
		return mIntance;
	}

	/**
	 * Drops the shared instance, so the next getInst call builds a fresh one.
	 */
	public void clear() {
		mIntance = null;
	}
}
