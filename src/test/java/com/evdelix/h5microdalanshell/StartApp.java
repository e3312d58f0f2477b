/*
 * Runs the manifest's launcher activity through its full startup and then lets the main looper's
 * clock run until a dialog is showing. It then walks that dialog's view tree and prints its text.
 * The wait loop pairs real sleeps with looper time because idleFor only runs work posted to the
 * main looper. The sleeps give work on other threads, such as the request to dl.union.host, real
 * time to finish and post its result.
 */
package com.evdelix.h5microdalanshell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdelix.dl_assembly.BaseSplashActivity;
import com.evdelix.union.dl_common.common.UnionUrl;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start example, not a test: Robolectric, the app's host here, launches the manifest's launcher
 * activity against the agreement server that dl.union.host names, lets the splash time pass and
 * prints the app's log and what the agreement dialog shows. start.sh runs it; mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Set before launching so the app's android.util.Log output during setup also reaches
        // stdout.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The package manager gives null here when the manifest declares no launcher activity, and
        // the next line then fails with a NullPointerException.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launching " + launcher.getComponent().getClassName() + " against " + UnionUrl.PRIVATE_RULES);
        Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible in one call.
        Robolectric.buildActivity(launcherClass, launcher).setup();
        // Advances the main looper's fake clock by the splash delay so the splash's delayed posts
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BaseSplashActivity.SPLASH_TIME));
        // At most 300 rounds, about 30 s of real time plus 30 s of looper time.
        for (int i = 0; i < 300 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new IllegalStateException("no agreement dialog: is the agreement server running?");
        }
        System.out.println("---- the agreement dialog shows ----");
        print(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first in child order. An invisible or gone view hides its whole subtree. A TextView
     * with text is printed, which includes buttons since they are TextViews, while an empty one
     * prints nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
