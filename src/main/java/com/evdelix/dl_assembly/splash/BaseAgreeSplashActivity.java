/*
 * Runs when the splash timer ends and, until the user has agreed once, asks a server for
 * user-agreement settings before the app may go on. On a successful reply the "content" object is
 * kept in contentObject, and a dialog is built from it with clickable links to the agreement and
 * privacy pages. Agreeing stores a flag and calls onTimeout. Refusing opens a confirmation dialog,
 * whose back button rebuilds the agreement dialog from the same contentObject without a new
 * request. Subclasses open the link pages by implementing jumpToBrowser.
 */
package com.evdelix.dl_assembly.splash;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdelix.dl_assembly.AgentResUtils;
import com.evdelix.dl_assembly.BaseSplashActivity;
import com.evdelix.h5microdalanshell.utils.XmlUtil;
import com.evdelix.union.dl_common.common.UnionUrl;
import com.evdelix.union.dl_common.network.NetworkClient;
import com.evdelix.union.dl_common.network.interfaces.HttpCallback;
import com.evdelix.union.dl_common.utils.DimensionUtil;
import com.evdelix.union.dl_common.utils.LogUtil;
import com.evdelix.union.dl_common.utils.PreferenceUtil;

import org.json.JSONObject;

public abstract class BaseAgreeSplashActivity extends BaseSplashActivity {
    /**
     * Preference keys under which showAgreementDialog saves the agreement and privacy URLs it
     * chose, each time it builds the dialog.
     */
    public static final String USERAGREEMENT_URL = "sdk_dlhm_user_agreement_url";
    public static final String PRIVATE_URL = "sdk_dlhm_private_url";
    /**
     * Preference key that defaults to true, so a fresh install asks for the agreement; the agree
     * handler sets it to false, and later launches then go straight to onTimeout.
     */
    private static final String IS_SHOW_AGREEMENT = "is_show_argeement";
    /**
     * Set only in a successful response callback and read by showAgreementDialog and
     * setAgreementTips, so the dialog can only be built after a reply with ret equal to 1.
     */
    private JSONObject contentObject;
    /**
     * Written as true when the user agrees; this class never reads it back.
     */
    private static final String CHECKED_EVDELIX_AGREEMENT = "checked_evdelix_agreement";
    /**
     * Created with the activity, so it posts to the thread that built the activity; used only to
     * delay the retry of requestAgreement.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onSplashTimeOut() {
        // Chooses between asking for the agreement and ending the splash at once, based on the
        // saved flag.
        LogUtil.d("onSplashTimeOut start");
        if (PreferenceUtil.getBoolean(this, IS_SHOW_AGREEMENT, true)) {
            requestAgreement();
        } else {
            onTimeout();
        }
    }

    private void requestAgreement() {
        try {
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String appId = XmlUtil.getStringValue(this, "DL_APPID");
            // Example: with an app id set, the path becomes PRIVATE_RULES +
            // "?game[game_id]=<id>&verify[sdk_type]=<type>"; without one, only the verify
            // parameter follows the "?". The emptiness test uses the XmlUtil value, but the id
            // that is appended is read from the manifest meta-data.
            String path = UnionUrl.PRIVATE_RULES + "?";
            if (!TextUtils.isEmpty(appId)) {
                path = path + "game[game_id]=" + appInfo.metaData.get("DL_APPID") + "&";
            }
            path = path + "verify[sdk_type]=" + UnionUrl.AGENT_SDK_TYPE;
            LogUtil.d("requestAgreement path==>" + path);
            NetworkClient.getInstance().get(path, new HttpCallback() {
                @Override
                public void onSuccess(Object object) {
                    LogUtil.d("requestAgreement onSuccess==>" + object);
                    // The callback object is cast to JSONObject. A missing "ret" reads as 0
                    // through optInt, so it follows the else branch and the splash ends without a
                    // dialog.
                    JSONObject jsonObject = (JSONObject) object;
                    int result = jsonObject.optInt("ret");
                    if (result == 1) {
                        contentObject = jsonObject.optJSONObject("content");
                        showAgreementDialog();
                    } else {
                        onTimeout();
                    }
                }
                @Override
                public void onFail(int statusCode, String error) {
                    LogUtil.d("requestAgreement onFail==>" + statusCode + " error：" + error);
                    // On failure the request is repeated every second with no attempt limit. The
                    // splash does not advance until a response arrives; a destroyed splash stops asking.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroyed()) {
                                requestAgreement();
                            }
                        }
                    }, 1000);
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    private void showAgreementDialog() {
        boolean show = XmlUtil.getBooleanValue(this, "SHOW_PERMISSION_HINT", false);
        // Local URLs replace the remote ones only when the flag is set and both local URLs are
        // non-empty; the two pairs are never mixed.
        boolean needLocal = XmlUtil.getBooleanValue(this, "USRE_LOCAL_URL");
        String localPrivateUrl = XmlUtil.getStringValue(this, "PRIVATE_URL");
        String localAgreementUrl = XmlUtil.getStringValue(this, "USER_AGREEMENT_URL");

        String remotePrivateUrl = contentObject.optString("url");
        String remoteAgreementUrl = contentObject.optString("user_agreement_url");

        String privateUrl, agreementUrl;
        if (needLocal && !TextUtils.isEmpty(localAgreementUrl) && !TextUtils.isEmpty(localPrivateUrl)) {
            privateUrl = localPrivateUrl;
            agreementUrl = localAgreementUrl;
            LogUtil.d("用本地的地址");
        } else {
            privateUrl = remotePrivateUrl;
            agreementUrl = remoteAgreementUrl;
        }

        // An empty or "0" URL on either link skips the dialog and ends the splash. For example, a
        // server "url" of "0" means no agreement prompt is shown.
        if (TextUtils.isEmpty(privateUrl) || privateUrl.equals("0") || TextUtils.isEmpty(agreementUrl) || agreementUrl.equals("0")) {
            onTimeout();
            return;
        }
        String title = contentObject.optString("title");
        String tips = contentObject.optString("comment");
        String permissionHint = contentObject.optString("permission_hint");
        String permissionContent = contentObject.optString("permission_content");

        final Dialog dialog = createDialog("dl_activity_user_agreement");

        TextView mTitleTv = dialog.findViewById(AgentResUtils.getViewId(this, "darkhorse_tv_title"));
        mTitleTv.setText(title);

        TextView mContentTipsTv = dialog.findViewById(AgentResUtils.getViewId(this, "darkhorse_tv_tips"));
        // Both URLs are saved before the dialog appears, so they are stored even if the user later
        // refuses.
        PreferenceUtil.putString(this, PRIVATE_URL, privateUrl);
        PreferenceUtil.putString(this, USERAGREEMENT_URL, agreementUrl);
        setAgreementTips(mContentTipsTv, privateUrl, agreementUrl, contentObject);

        TextView mContentTv = dialog.findViewById(AgentResUtils.getViewId(this, "darkhorse_tv_content"));
        mContentTv.setText(tips);

        // The permission block shows only when SHOW_PERMISSION_HINT is true and the server sent
        // both a hint and some content.
        if (show && !TextUtils.isEmpty(permissionContent) && !TextUtils.isEmpty(permissionHint)) {
            View permissionLayout = dialog.findViewById(AgentResUtils.getViewId(this, "dk_ll_splash_permission"));
            permissionLayout.setVisibility(View.VISIBLE);
            TextView permissionTitle = dialog.findViewById(AgentResUtils.getViewId(this, "dk_tv_splash_permission_title"));
            permissionTitle.setText(permissionHint);
            TextView permissionCon = dialog.findViewById(AgentResUtils.getViewId(this, "dk_tv_splash_permission_content"));
            permissionCon.setText(permissionContent);
            // In any of the three landscape orientations, the content area is fixed at 260dp high
            // so there is room for the permission block. The new params copy the width and height
            // of the old ones before the height is replaced.
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                View contentLayout = dialog.findViewById(AgentResUtils.getViewId(this, "ll_splash_content"));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(contentLayout.getLayoutParams());
                layoutParams.height = DimensionUtil.dp2px(this, 260);
                contentLayout.setLayoutParams(layoutParams);
            }
        }

        // Refusing does not end anything yet; it swaps this dialog for the confirmation dialog.
        dialog.findViewById(AgentResUtils.getViewId(this, "darkhorse_tv_refuse")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showSureDialog();
            }
        });

        dialog.findViewById(AgentResUtils.getViewId(this, "darkhorse_tv_agree")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing IS_SHOW_AGREEMENT before onTimeout means a later onSplashTimeOut skips
                // the request.
                PreferenceUtil.putBoolean(BaseAgreeSplashActivity.this, IS_SHOW_AGREEMENT, false);
                PreferenceUtil.putBoolean(BaseAgreeSplashActivity.this, CHECKED_EVDELIX_AGREEMENT, true);
                dialog.dismiss();
                onTimeout();
            }
        });
        // Together with the empty onBackPressed, this leaves the two buttons as the only way out
        // of the dialog.
        dialog.setCancelable(false);
        LogUtil.e("dialogdialog show");
        if (!isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Builds "点击查看" + clickAgreement, plus "和" + clickPrivate when that text is present. The span
     * offsets are written for a four-character prefix and a one-character separator. Example: a
     * clickAgreement of length 3 gets a span over 4..7, the separator sits at 7, and the private
     * span starts at 3 + 5 = 8. Changing either fixed string means changing these offsets too.
     */
    private void setAgreementTips(TextView mContentTipsTv, final String privateUrl, final String agreementUrl, JSONObject rootObject) {
        String clickAgreement = rootObject.optString("click_agreement");
        String clickPrivate = rootObject.optString("click_private");

        String tipsText = "点击查看" + clickAgreement;
        if (!TextUtils.isEmpty(clickPrivate)) {
            tipsText = tipsText + "和" + clickPrivate;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(tipsText);
        ClickableSpanImpl agreementSpan = new ClickableSpanImpl(BaseAgreeSplashActivity.this, agreementUrl, new ClickCallback() {
            @Override
            public void onClick() {
                jumpToBrowser(BaseAgreeSplashActivity.this, agreementUrl);
            }
        });
        // If clickAgreement is empty, this span covers 4..4 and has no clickable text.
        builder.setSpan(agreementSpan, 4, clickAgreement.length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!TextUtils.isEmpty(clickPrivate)) {
            ClickableSpanImpl privateSpan = new ClickableSpanImpl(BaseAgreeSplashActivity.this, privateUrl, new ClickCallback() {
                @Override
                public void onClick() {
                    jumpToBrowser(BaseAgreeSplashActivity.this, privateUrl);
                }
            });
            builder.setSpan(privateSpan, clickAgreement.length() + 5, clickAgreement.length() + 5 + clickPrivate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mContentTipsTv.setText(builder);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans. The
        // transparent highlight colour hides the tint that shows while a link is pressed.
        mContentTipsTv.setMovementMethod(LinkMovementMethod.getInstance());
        mContentTipsTv.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    private interface ClickCallback {
        void onClick();
    }

    /**
     * A link span that takes its colour from the "dl_agent_common_theme" resource, found by name
     * in the context's package, and passes clicks to its callback.
     */
    private static class ClickableSpanImpl extends ClickableSpan {
        private Context mContext;
        private ClickCallback mCallback;
        private String mUrl;

        public ClickableSpanImpl(Context context, String url, ClickCallback callback) {
            mContext = context;
            mUrl = url;
            mCallback = callback;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // getIdentifier is asked at draw time, so the colour must exist under that name in the
            // app package for getColor to succeed.
            ds.setColor(mContext.getResources().getColor(mContext.getResources().getIdentifier("dl_agent_common_theme", "color", mContext.getPackageName())));
        }

        @Override
        public void onClick(View widget) {
            if (mCallback != null) {
                mCallback.onClick();
            }
        }
    }

    /**
     * Asks the user to confirm refusing the agreement; refusing exits the app.
     */
    private void showSureDialog() {
        // The back button rebuilds a new agreement dialog from the stored contentObject, and the
        // refuse button ends the process.
        final Dialog dialog = createDialog("dl_sure_user_agreement");
        dialog.findViewById(AgentResUtils.getViewId(this, "dl_agent_agree_tv_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showAgreementDialog();
            }
        });
        dialog.findViewById(AgentResUtils.getViewId(this, "dl_agent_agree_refuse")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                killSelf();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Looks up the dialog style and layout by name at run time, so every layout passed in needs
     * the view ids the callers look for.
     */
    private Dialog createDialog(String layoutName) {
        Dialog dialog = new Dialog(this, AgentResUtils.getStyleId(this, "dl_agent_sure_dialog"));
        dialog.setContentView(AgentResUtils.getLayoutId(this, layoutName));
        return dialog;
    }

    /**
     * Finishes the activity and then ends the process, so nothing after this call runs.
     */
    private void killSelf() {
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }


    /**
     * Left empty on purpose so the back key neither leaves the splash nor skips the agreement
     * step.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Called with this activity and the URL of the link the user tapped, either the agreement URL
     * or the privacy URL chosen in showAgreementDialog.
     */
    protected abstract void jumpToBrowser(Context context, String url);
}
