/*
 * Passes each broadcast it receives to one listener as the NetworkUtils type code in string form,
 * e.g. "1" for wifi. Broadcasts that arrive before a listener is set are dropped.
 */
package com.telvolio.webapp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvolio.webapp.browser.listeners.NetChangeListeners;

public class NetBroadcastReceiver extends BroadcastReceiver {
    private NetChangeListeners listener;

    public void setNetChangeListener(NetChangeListeners listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onNetType(String.valueOf(NetworkUtils.getNetworkType(context)));
        }
    }
}
