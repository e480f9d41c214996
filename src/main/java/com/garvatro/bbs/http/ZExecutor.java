/*
 * One lazily created, cached thread pool shared by all callers, which starts threads as needed and
 * reuses idle ones.
 */
package com.garvatro.bbs.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络任务的后台线程池
 */
public final class ZExecutor {
	private static ZExecutor instance;
	private ExecutorService mPool = Executors.newCachedThreadPool();

	public static synchronized ZExecutor getInstance() {
		if (instance == null) {
			instance = new ZExecutor();
		}
		return instance;
	}

	public void execute(Runnable runnable) {
		mPool.execute(runnable);
	}
}
