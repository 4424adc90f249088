/*
 * Wraps a context so that getResources returns one process-wide TheResource, built on first
 * construction from the base context's assets, display metrics and configuration, and shared by
 * every later wrapper.
 */
package com.nordatra.baiducam;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

public class HackResourcesContextWapper extends ContextWrapper {

	private static Resources sResources;

	public HackResourcesContextWapper(Context base) {
		super(base);

		if (sResources == null) {
			Resources res = base.getResources();
			sResources = new TheResource(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
		}
	}

	@Override
	public Resources getResources() {
		return sResources;
	}

}
