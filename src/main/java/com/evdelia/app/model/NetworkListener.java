/*
 * Callback contract: one call when mobile data starts, one on network changes.
 */
package com.evdelia.app.model;

public interface NetworkListener {
    public void mobileDataHasStarted();

    public void onNetworkChanged();
}
