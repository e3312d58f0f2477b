/*
 * Launch screen that starts the game activity after the agreement splash and opens agreement links
 * in a browser.
 */
package com.evdelix.h5microdalanshell;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evdelix.dl_assembly.splash.BaseAgreeSplashActivity;

/**
 * The launcher: the agreement splash, then the game.
 */
public class SplashActivity extends BaseAgreeSplashActivity {

    @Override
    protected void onTimeout() {
        startActivity(new Intent(this, H5GameActivity.class));
        // Finished so that pressing back in the game does not return to the splash.
        finish();
    }

    @Override
    protected void jumpToBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
