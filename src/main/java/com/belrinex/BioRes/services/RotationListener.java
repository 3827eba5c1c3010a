/*
 * Reports large jumps in device orientation to a subclass. Each sensor reading in degrees is
 * mapped by IO_Util.degreeToOrientation to a small step number or null, and on180Turn runs when
 * two successive steps differ by more than one.
 */
package com.belrinex.BioRes.services;

import android.content.Context;
import android.view.OrientationEventListener;

import com.belrinex.BioRes.utils.DebugUtility;
import com.belrinex.BioRes.utils.IO_Util;

public abstract class RotationListener extends OrientationEventListener {
    /**
     * Holds -1 until the first reading that maps to a step.
     */
    private byte rotation = -1;

    public RotationListener(Context ctx) {
        super(ctx);
    }

    public RotationListener(Context context, int rate) {
        super(context, rate);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        final Byte newRot = IO_Util.degreeToOrientation(orientation);
        if (newRot != null) {
            // The first mapped reading only seeds the state, so no turn is ever reported for it.
            if (rotation == -1)
                rotation = newRot;
            else if (rotation != newRot) {
                // Example: steps 0 then 2 differ by 2 and fire on180Turn; steps 0 then 1 differ by
                // 1 and only update the state.
                if ((byte) Math.abs(rotation - newRot) > 1) {
                    on180Turn();
                    DebugUtility.log("angle", orientation + "");
                }
                rotation = newRot;
            }
        }
    }

    public abstract void on180Turn();
}
