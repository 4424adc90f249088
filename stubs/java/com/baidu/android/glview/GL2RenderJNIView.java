// Stand-in for the Baidu player's GL render view (a renderer can't be had here): a plain black view
// whose handle the player stand-in takes.
package com.baidu.android.glview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class GL2RenderJNIView extends View {

    public GL2RenderJNIView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public long GetRenderHandle() {
        return System.identityHashCode(this);
    }
}
