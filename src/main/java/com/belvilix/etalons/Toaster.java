package com.belvilix.etalons;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short messages to the user as toasts.
 */
public class Toaster {

    /**
     * The toast is shown against this context, so it stays referenced for as long as the Toaster
     * lives.
     */
    private final Context context;

    public Toaster(Context context) {
        this.context = context;
    }

    public void show(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
