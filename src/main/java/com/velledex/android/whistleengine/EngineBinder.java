/*
 * Holds a WhistleEngine inside an Android Binder so whoever receives the binder can fetch that
 * engine.
 */
package com.velledex.android.whistleengine;

import android.os.Binder;

public class EngineBinder extends Binder {
    final WhistleEngine engine;

    public EngineBinder (WhistleEngine engine) {
        this.engine = engine;
    }

    public WhistleEngine engine() {
        return engine;
    }
}
