/*
 * Stand-in for the outside common SDK's ClientMetadata: holds the application Context that the
 * host hands it.
 */
package com.czhj.sdk.common;

import android.content.Context;

public class ClientMetadata {
    private static final ClientMetadata INSTANCE = new ClientMetadata();
    private Context context;

    public static ClientMetadata getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
