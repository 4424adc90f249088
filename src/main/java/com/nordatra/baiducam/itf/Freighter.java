package com.nordatra.baiducam.itf;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Carries blocking work to a background pool, and results back to the main looper.
 */
public class Freighter {

	private static Freighter sFreighter;

	private final ExecutorService mPool = Executors.newCachedThreadPool();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public static synchronized Freighter instance() {
		if (sFreighter == null) {
			sFreighter = new Freighter();
		}
		return sFreighter;
	}

	public ExecutorService pool() {
		return mPool;
	}

	public Handler mainHandler() {
		return mMainHandler;
	}
}
