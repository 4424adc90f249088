/*
 * Builds the main activity through create, start and resume, then checks two things: the
 * application is the app's own CIApplication, and the first-run view pager is visible when no
 * preferences have been stored.
 */
package com.nordatra.baiducam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsTheFirstRunGuide() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.getApplication() instanceof CIApplication);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_pager).getVisibility());
    }
}
