/*
 * Chooses the per-game compatibility object on each call by probing asset markers and the
 * configured game id. The tests run in a fixed priority: txd_dapu, then cn_shj_outweb, then
 * jmxy_res, then game id 121, then the jzxxz asset, and otherwise the default. The first match
 * wins, so an app that bundles several markers gets the earliest one in that order. The returned
 * object is then the only per-game hook set the caller works with.
 */
package com.evdelix.h5microdalanshell.gamedif;

import android.content.Context;
import android.text.TextUtils;

import com.evdelix.h5microdalanshell.gamedif.imp.DefaultGame;
import com.evdelix.h5microdalanshell.gamedif.imp.HlxxzGame;
import com.evdelix.h5microdalanshell.gamedif.imp.JmxyGame;
import com.evdelix.h5microdalanshell.gamedif.imp.JzxjzGame;
import com.evdelix.h5microdalanshell.gamedif.imp.QgshjGame;
import com.evdelix.h5microdalanshell.gamedif.imp.TxdGame;
import com.evdelix.h5microdalanshell.utils.AssetsUtil;
import com.evdelix.h5microdalanshell.utils.XmlUtil;

public class GameDifCreator {

    /**
     * Static and overwritten by every createGameDif call, so these flags hold only the latest
     * probe.
     */
    private static boolean isShjQg;
    private static boolean isTxdGame;
    private static boolean isJmxyGame;

    public static IGameDifCompatible createGameDif(Context context) {
        // TextUtils.equals accepts a null id without throwing and simply reports no match.
        String gameId = XmlUtil.getStringValue(context, "DL_GAME_ID");
        isTxdGame = AssetsUtil.fileExists(context, "txd_dapu");
        isJmxyGame = AssetsUtil.fileExists(context, "jmxy_res");
        isShjQg = AssetsUtil.fileExists(context, "cn_shj_outweb");

        IGameDifCompatible gameDif;
        if (isTxdGame) {
            gameDif = new TxdGame(context);
        } else if (isShjQg) {
            gameDif = new QgshjGame(context);
        } else if (isJmxyGame) {
            gameDif = new JmxyGame(context);
        } else if (TextUtils.equals(gameId, "121")) {
            gameDif = new HlxxzGame(context);
        } else if (AssetsUtil.fileExists(context, "jzxxz")) {
            gameDif = new JzxjzGame(context);
        } else {
            gameDif = new DefaultGame(context);
        }
        return gameDif;
    }
}
