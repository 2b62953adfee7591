package com.telly.mrvector;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the MrVector library, which no registry serves: loads the drawable through
 * Android's own resources.
 */
public class MrVector {

    public static Drawable inflate(Resources resources, int resId) {
        return resources.getDrawable(resId);
    }
}
