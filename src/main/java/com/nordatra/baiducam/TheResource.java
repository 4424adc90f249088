/*
 * Replaces the platform's overscroll edge and glow drawables with red app drawables whenever their
 * ids are requested through this Resources subclass. Both platform ids are looked up once per
 * instance by reflection, and the lookups are logged.
 */
package com.nordatra.baiducam;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.reflect.Field;

public class TheResource extends Resources {
	private static final boolean DEBUG = true;

    private static final String TAG = TheResource.class.getSimpleName();

    private int mIdOverscrollEdge = findPlatformDrawableId("overscroll_edge");
    private int mIdOverscrollGlow;

    public TheResource(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);
        if (DEBUG) {
            Log.d(TAG, "Find overscroll_edge id result : " + mIdOverscrollEdge);
        }
        mIdOverscrollGlow = findPlatformDrawableId("overscroll_glow");
        if (DEBUG) {
            Log.d(TAG, "Find overscroll_glow id result : " + mIdOverscrollGlow);
        }
    }

    /**
     * Reads the public static field of that name from the platform's internal drawable class; any
     * lookup failure yields 0.
     */
    private int findPlatformDrawableId(String name) {
        int id;
        try {
            Field f = Class.forName("com.android.internal.R$drawable").getField(name);
            id = (Integer)f.get(null);
        } catch (ClassNotFoundException | NoSuchFieldException |
                IllegalArgumentException | IllegalAccessException e) {
            id = 0;
        }
        return id;
    }

    @Override
    public Drawable getDrawable(int id) throws NotFoundException {
        // Any id that matches neither platform id is passed through unchanged.
        if (id == mIdOverscrollEdge) {
            id = R.drawable.overscroll_edge_red;
        } else if (id == mIdOverscrollGlow) {
            id = R.drawable.overscroll_glow_red;
        }
        return super.getDrawable(id);
    }
}
