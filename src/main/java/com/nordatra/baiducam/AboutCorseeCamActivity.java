/*
 * Shows a static about screen with an Up arrow in the action bar. Both Up and the back key leave
 * with the same slide-in-left, clip-out-right transition, and Up also starts the declared parent
 * activity when one exists.
 */
package com.nordatra.baiducam;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

public class AboutCorseeCamActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_about_corsee_cam);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Both the framework home id and the app's own R.id.home count as Up, so either id ends
        // this screen.
        if (item.getItemId() == android.R.id.home ||
                item.getItemId() == R.id.home) {
            finish();
            Intent upIntent = getSupportParentActivityIntent();
            if (upIntent != null) {
                startActivity(getSupportParentActivityIntent());
            }
            // This is called after finish and startActivity, so it applies the animation to the
            // transition those calls just began.
            overridePendingTransition(R.anim.slide_in_left, R.anim.clip_out_right);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.clip_out_right);
    }
}
