/*
 * Drives SplashActivity under Robolectric against backend answers set through TestSupport. It
 * checks when the agreement request is sent, how its answer fills the dialog or skips it, what
 * agreeing, refusing and tapping links do, and how failed requests are retried. Main-looper time
 * moves only when a test calls idleFor, so the splash timer and retry delays run only when a test
 * allows them. TestSupport.waitFor waits for work on other threads, such as the request itself.
 */
package com.evdelix.h5microdalanshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.evdelix.dl_assembly.BaseSplashActivity;
import com.evdelix.dl_assembly.splash.BaseAgreeSplashActivity;
import com.evdelix.union.dl_common.common.UnionUrl;
import com.evdelix.union.dl_common.network.NetworkClient;
import com.evdelix.union.dl_common.network.interfaces.HttpCallback;
import com.evdelix.union.dl_common.utils.DimensionUtil;
import com.evdelix.union.dl_common.utils.PreferenceUtil;

import java.security.Permission;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AgreementSplashTest {

    /**
     * The content object of an agreement answer: the dialog's title and text, the two link URLs,
     * the two link labels, and the permission panel's title and text.
     */
    private static final String CONTENT = "{\"title\":\"用户协议与隐私政策\",\"comment\":\"请阅读协议\","
            + "\"url\":\"https://example.org/private\",\"user_agreement_url\":\"https://example.org/agreement\","
            + "\"click_agreement\":\"《用户协议》\",\"click_private\":\"《隐私政策》\","
            + "\"permission_hint\":\"权限说明\",\"permission_content\":\"存储权限用于保存游戏资源\"}";
    /**
     * ret 1 is the answer that shows the dialog; anotherRetGoesOnToTheGame shows that 0 goes
     * straight to the game.
     */
    private static final String AGREEMENT = "{\"ret\":1,\"content\":" + CONTENT + "}";

    private String rulesPath;

    @Before
    public void setUp() {
        TestSupport.reset();
        // PRIVATE_RULES begins with TestSupport.base, so the rest is the path that the test server
        // is asked for and under which its answer is set.
        rulesPath = UnionUrl.PRIVATE_RULES.substring(TestSupport.base.length());
        TestSupport.answer(rulesPath, 200, AGREEMENT);
    }

    private SplashActivity launch() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Lets the splash's delayed task run, which starts the agreement step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BaseSplashActivity.SPLASH_TIME));
        return activity;
    }

    private Dialog awaitDialog(Dialog previous) throws InterruptedException {
        // getLatestDialog keeps returning an earlier dialog, so a new one is recognised as a
        // different object that is showing.
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    private static TextView text(Dialog dialog, String id) {
        return (TextView) view(dialog, id);
    }

    private static View view(Dialog dialog, String id) {
        // Ids are looked up by name at runtime, in the same way as AgentResUtils.
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id", dialog.getContext().getPackageName()));
    }

    private static SharedPreferences preferences(SplashActivity activity) {
        return activity.getSharedPreferences(PreferenceUtil.FILE_NAME, 0);
    }

    private static boolean startedGame(SplashActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // checked only once.
        return next != null && H5GameActivity.class.getName().equals(next.getComponent().getClassName());
    }

    @Test
    public void launchAsksTheBackendAfterTheSplashAndShowsTheAgreement() throws Exception {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 100 ms before the splash ends, no request has gone out yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BaseSplashActivity.SPLASH_TIME - 100));
        assertTrue(TestSupport.requests.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog dialog = awaitDialog(null);

        // The request carries game id 1001 and the agent sdk type as query parameters.
        assertEquals(rulesPath + "?game[game_id]=1001&verify[sdk_type]=" + UnionUrl.AGENT_SDK_TYPE, TestSupport.requests.get(0));
        assertEquals("用户协议与隐私政策", text(dialog, "darkhorse_tv_title").getText().toString());
        assertEquals("请阅读协议", text(dialog, "darkhorse_tv_content").getText().toString());
        Spanned tips = (Spanned) text(dialog, "darkhorse_tv_tips").getText();
        // The tips line embeds click_agreement and then click_private, and each label is covered
        // by its own ClickableSpan in that order.
        assertEquals("点击查看《用户协议》和《隐私政策》", tips.toString());
        ClickableSpan[] spans = tips.getSpans(0, tips.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        assertEquals("《用户协议》", tips.subSequence(tips.getSpanStart(spans[0]), tips.getSpanEnd(spans[0])).toString());
        assertEquals("《隐私政策》", tips.subSequence(tips.getSpanStart(spans[1]), tips.getSpanEnd(spans[1])).toString());
        // Without SHOW_PERMISSION_HINT the permission panel stays hidden.
        assertEquals(View.GONE, view(dialog, "dk_ll_splash_permission").getVisibility());
        // The splash waits on the dialog instead of finishing.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anotherRetGoesOnToTheGame() throws Exception {
        TestSupport.answer(rulesPath, 200, "{\"ret\":0}");
        SplashActivity activity = launch();
        assertTrue(TestSupport.waitFor(activity::isFinishing));
        assertTrue(startedGame(activity));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void permissionHintShowsWithAFixedContentHeightInLandscape() throws Exception {
        TestSupport.metaData().putBoolean("SHOW_PERMISSION_HINT", true);
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Set before the splash time runs out, so the dialog is built for landscape.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BaseSplashActivity.SPLASH_TIME));
        Dialog dialog = awaitDialog(null);

        assertEquals(View.VISIBLE, view(dialog, "dk_ll_splash_permission").getVisibility());
        assertEquals("权限说明", text(dialog, "dk_tv_splash_permission_title").getText().toString());
        assertEquals("存储权限用于保存游戏资源", text(dialog, "dk_tv_splash_permission_content").getText().toString());
        // In landscape the content area is held at 260dp, converted to pixels the same way.
        assertEquals(DimensionUtil.dp2px(activity, 260), view(dialog, "ll_splash_content").getLayoutParams().height);
    }

    @Test
    public void localUrlsAreUsedOnlyAsAPairAndAreSaved() throws Exception {
        // USRE_LOCAL_URL is the meta-data key as the code spells it.
        TestSupport.metaData().putBoolean("USRE_LOCAL_URL", true);
        TestSupport.metaData().putString("PRIVATE_URL", "https://local.example/private");
        TestSupport.metaData().putString("USER_AGREEMENT_URL", "https://local.example/agreement");
        SplashActivity activity = launch();
        awaitDialog(null);
        // The local pair replaces the backend's two URLs and is stored under the base activity's
        // keys.
        assertEquals("https://local.example/private", preferences(activity).getString(BaseAgreeSplashActivity.PRIVATE_URL, null));
        assertEquals("https://local.example/agreement", preferences(activity).getString(BaseAgreeSplashActivity.USERAGREEMENT_URL, null));

        TestSupport.reset();
        TestSupport.answer(rulesPath, 200, AGREEMENT);
        // Without USER_AGREEMENT_URL there is no local pair, so the backend's two URLs are saved
        // instead.
        TestSupport.metaData().remove("USER_AGREEMENT_URL");
        // The first launch's dialog, kept so that awaitDialog can tell the second launch's dialog
        // apart from it.
        Dialog first = ShadowDialog.getLatestDialog();
        activity = launch();
        awaitDialog(first);
        assertEquals("https://example.org/private", preferences(activity).getString(BaseAgreeSplashActivity.PRIVATE_URL, null));
        assertEquals("https://example.org/agreement", preferences(activity).getString(BaseAgreeSplashActivity.USERAGREEMENT_URL, null));
    }

    @Test
    public void aZeroUrlSkipsTheDialog() throws Exception {
        // A user agreement URL of 0 is taken as no agreement to show.
        TestSupport.answer(rulesPath, 200, AGREEMENT.replace("https://example.org/agreement", "0"));
        SplashActivity activity = launch();
        assertTrue(TestSupport.waitFor(activity::isFinishing));
        assertTrue(startedGame(activity));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void agreeingStartsTheGameAndTheNextLaunchAsksNothing() throws Exception {
        SplashActivity activity = launch();
        Dialog dialog = awaitDialog(null);
        text(dialog, "darkhorse_tv_agree").performClick();

        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertTrue(startedGame(activity));
        // is_show_argeement and checked_evdelix_agreement are the keys as the code spells them;
        // defaults opposite to the expected values make a check fail if its key is absent.
        assertFalse(preferences(activity).getBoolean("is_show_argeement", true));
        assertTrue(preferences(activity).getBoolean("checked_evdelix_agreement", false));

        // requests is not cleared between launches, so a count still at 1 shows that the second
        // launch sent no request.
        SplashActivity next = launch();
        assertTrue(next.isFinishing());
        assertTrue(startedGame(next));
        assertEquals(1, TestSupport.requests.size());
    }

    @Test
    public void refusingAsksAgainBackRebuildsAndRefusingEndsTheApp() throws Exception {
        SplashActivity activity = launch();
        Dialog agreement = awaitDialog(null);
        text(agreement, "darkhorse_tv_refuse").performClick();
        // Refusing replaces the agreement dialog with a confirmation dialog.
        Dialog sure = awaitDialog(agreement);
        assertFalse(agreement.isShowing());
        assertTrue(text(sure, "dl_agent_agree_sure_content").getText().length() > 0);

        text(sure, "dl_agent_agree_tv_back").performClick();
        // Back builds a new agreement dialog from the answer already received, without asking the
        // backend again.
        Dialog rebuilt = awaitDialog(sure);
        assertNotSame(agreement, rebuilt);
        assertEquals("用户协议与隐私政策", text(rebuilt, "darkhorse_tv_title").getText().toString());
        assertEquals(1, TestSupport.requests.size());

        text(rebuilt, "darkhorse_tv_refuse").performClick();
        Dialog sureAgain = awaitDialog(rebuilt);
        SecurityManager previous = System.getSecurityManager();
        // A SecurityManager that allows everything but exit turns System.exit into an exception,
        // so the JVM running the tests survives and the exit code can be checked.
        System.setSecurityManager(new SecurityManager() {
            // Left empty so that restoring the previous manager, and every other check, still
            // passes.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        String exit = null;
        try {
            text(sureAgain, "dl_agent_agree_refuse").performClick();
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            // Restored in finally, so no other test runs under this manager.
            System.setSecurityManager(previous);
        }
        // The exception stopped the click at exit, so the finish and the process kill checked
        // below happened before exiting with 0.
        assertEquals("exit 0", exit);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(startedGame(activity));
    }

    @Test
    public void tappingALinkOpensItsUrl() throws Exception {
        SplashActivity activity = launch();
        Dialog dialog = awaitDialog(null);
        TextView tips = text(dialog, "darkhorse_tv_tips");
        ClickableSpan[] spans = ((Spanned) tips.getText()).getSpans(0, tips.length(), ClickableSpan.class);

        // Span 0 is the agreement link; the started intent matches the one
        // SplashActivity.jumpToBrowser builds.
        spans[0].onClick(tips);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/agreement", opened.getDataString());
        spans[1].onClick(tips);
        assertEquals("https://example.org/private", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aFailedRequestIsAskedAgainEverySecondUntilAnAnswerComes() throws Exception {
        // A 500 answer counts as a failure, so a retry is queued on the main looper.
        TestSupport.answer(rulesPath, 500, "busy");
        launch();
        assertTrue(TestSupport.waitFor(AgreementSplashTest::retryScheduled));
        // 999 ms is just short of the one-second delay, so there is no second request yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(1, TestSupport.requests.size());

        TestSupport.answer(rulesPath, 200, "<html>not json</html>");
        // The last millisecond fires the retry; the non-JSON 200 answer also fails and queues
        // another.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(TestSupport.waitFor(AgreementSplashTest::retryScheduled));
        assertEquals(2, TestSupport.requests.size());

        TestSupport.answer(rulesPath, 200, AGREEMENT);
        // A full second later, the third request gets a valid answer and the dialog appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog dialog = awaitDialog(null);
        assertEquals(3, TestSupport.requests.size());
        assertEquals("用户协议与隐私政策", text(dialog, "darkhorse_tv_title").getText().toString());
    }

    private static boolean retryScheduled() {
        // A zero next-task time means nothing is queued, so a nonzero time shows that a delayed
        // retry is waiting.
        return !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
    }

    @Test
    public void networkClientReportsNoConnectionAsAFailure() throws Exception {
        // Starts at -1, so the wait ends only once onFail has actually stored 0.
        int[] failed = {-1};
        // Port 1 on loopback normally has no listener, so the connection is refused before any
        // status is read.
        NetworkClient.getInstance().get("http://127.0.0.1:1/none", new HttpCallback() {
            @Override
            public void onSuccess(Object object) {
            }

            @Override
            public void onFail(int statusCode, String error) {
                failed[0] = statusCode;
            }
        });
        assertTrue(TestSupport.waitFor(() -> failed[0] == 0));
    }
}
