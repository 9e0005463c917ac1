/*
 * Callback through which NetworkStatusMonitor hands its listener an integer network status code.
 */
package com.sysavel.doubleubingo.network;

public interface INetworkStatusListener {

    public void onNetworkStatusChanged(final int networkStatus);
}
