/*
 * The compat object for a game that has no more specific class; all of its behaviour comes from
 * AbsBaseGame.
 */
package com.evdelix.h5microdalanshell.gamedif.imp;

import android.content.Context;

import com.evdelix.h5microdalanshell.gamedif.AbsBaseGame;

public class DefaultGame extends AbsBaseGame {

    public DefaultGame(Context context) {
        super(context);
    }
}
