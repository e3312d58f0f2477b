/*
 * Starts the X5 web core and records when it is ready to use. It counts as ready when view
 * initialisation succeeds, when initialisation fails and no core download is needed, or when a
 * downloaded core finishes installing. Each of these sets a static flag and sends a local
 * broadcast with X5_INIT_ACTION. loadX5 must be called for the flag ever to become true.
 */
package com.evdelix.h5microdalanshell.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evdelix.union.dl_common.utils.LogUtil;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsDownloader;
import com.tencent.smtt.sdk.TbsListener;

public class X5Util {

    public static final String X5_INIT_ACTION = "x5_init";
    private static boolean x5InitFlag = false;

    public static void loadX5(final Context context) {
        QbSdk.PreInitCallback callback = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean success) {
                LogUtil.e("onViewInitFinished: " + success);
                if (success) {
                    x5InitFinish(context);
                } else {
                    // On failure the core is downloaded only if needed; otherwise loading goes on
                    // without waiting, and after a download onInstallFinish reports completion.
                    if (TbsDownloader.needDownload(context, TbsDownloader.DOWNLOAD_OVERSEA_TBS)) {
                        TbsDownloader.startDownload(context);
                    } else {
                        x5InitFinish(context);
                    }
                }
            }

            @Override
            public void onCoreInitFinished() {
                //x5内核初始化完成回调
            }
        };

        // x5内核下载设置
        QbSdk.setDownloadWithoutWifi(true);

        //x5内核初始化接口
        QbSdk.initX5Environment(context.getApplicationContext(),  callback);

        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int i) {
            }

            @Override
            public void onInstallFinish(int i) {
                // Completion is reported whatever result code i holds.
                LogUtil.e("内核下载安装成功: " + i);
                x5InitFinish(context);
            }

            @Override
            public void onDownloadProgress(int i) {
            }
        });
    }

    /**
     * The flag is set before broadcasting, so a receiver that calls isX5Init sees true.
     */
    private static void x5InitFinish(Context context) {
        x5InitFlag = true;

        Intent intent = new Intent();
        intent.setAction(X5_INIT_ACTION);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean isX5Init() {
        return x5InitFlag;
    }

}
