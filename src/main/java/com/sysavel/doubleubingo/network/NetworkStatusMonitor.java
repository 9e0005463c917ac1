/*
 * Watches connectivity broadcasts and hands the listener a debounced status code. start registers
 * for CONNECTIVITY_ACTION and opens a 2 s window in which broadcasts are dropped. Each onReceive
 * first cancels any pending report, then classifies the active network with getNetworkStatus and,
 * unless it is still connecting, schedules a report 3 s later, so only the last change in a burst
 * reaches the listener. stop unregisters and cancels the pending report, and the single Handler
 * shared by these steps is bound to the thread that built the monitor.
 */
package com.sysavel.doubleubingo.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.sysavel.doubleubingo.utils.Logger;

public class NetworkStatusMonitor extends BroadcastReceiver {

    private final static String TAG = NetworkStatusMonitor.class.getSimpleName();

    private INetworkStatusListener statusListener_ = null;

    private boolean isRegister = false;
    /**
     * True from start until its 2 s runnable fires; while true, onReceive still cancels the
     * pending report but then returns without reading the network.
     */
    private boolean mRegisterReceiverDelay = true;
    private Handler mHandler;
    /**
     * Written by onReceive and read by the report runnable when it fires, so a later broadcast can
     * change the value that a report already posted will deliver.
     */
    private int mNetworkStatus = NETWORK_NOT_AVAILABLE;
    /**
     * 0 also covers a null NetworkInfo and any state other than CONNECTED or CONNECTING, such as
     * DISCONNECTED.
     */
    private static final int NETWORK_NOT_AVAILABLE = 0;
    private static final int NETWORK_WIFI_CONNECTED = 1;
    private static final int NETWORK_MOBILE_CONNECTED = 2;
    private static final int NETWORK_WIFI_CONNECTING = 3;
    private static final int NETWORK_MOBILE_CONNECTING = 4;
    /**
     * Delivers whatever mNetworkStatus holds when it runs, not the value it had when posted.
     */
    private Runnable mNetworkChangeProcessingRunnable = new Runnable()
    {
        public void run()
        {
            statusListener_.onNetworkStatusChanged(mNetworkStatus);
        }
    };

    /**
     * With no active network, networkInfo is null, getState throws, and the catch leaves 0. Every
     * type other than TYPE_WIFI counts as mobile, so a WIFI network in CONNECTING gives 3 and a
     * mobile one in CONNECTED gives 2.
     */
    public int getNetworkStatus(NetworkInfo networkInfo){

        int network_status = NetworkStatusMonitor.NETWORK_NOT_AVAILABLE;
        try{
            NetworkInfo.State state = networkInfo.getState();
            int type = networkInfo.getType();

            if(type == ConnectivityManager.TYPE_WIFI){
                if (state == NetworkInfo.State.CONNECTED){
                    network_status = NetworkStatusMonitor.NETWORK_WIFI_CONNECTED;
                }else if(state == NetworkInfo.State.CONNECTING){
                    network_status = NetworkStatusMonitor.NETWORK_WIFI_CONNECTING;
                }
            }else{
                if (state == NetworkInfo.State.CONNECTED){
                    network_status = NetworkStatusMonitor.NETWORK_MOBILE_CONNECTED;
                }else if(state == NetworkInfo.State.CONNECTING){
                    network_status = NetworkStatusMonitor.NETWORK_MOBILE_CONNECTING;
                }
            }
        }catch (NullPointerException e){
        }

        return network_status;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so construct this on a thread that has
     * one, such as the main thread.
     */
    public NetworkStatusMonitor(){

        mHandler = new Handler();
    }

    public INetworkStatusListener getStatusListener() {

        return statusListener_;
    }

    public void setStatusListener(INetworkStatusListener statusListener) {

        this.statusListener_ = statusListener;
    }

    public void start(Context context){

        if(isRegister){

            Logger.e(TAG, "already started.");
            return;
        }

        // Reset here so a start after stop gets the 2 s window again.
        mRegisterReceiverDelay = true;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, intentFilter);

        isRegister = true;

        // Ignore the broadcasts that arrive right after registering
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRegisterReceiverDelay = false;
            }
        }, 2000);
    }

    /**
     * Unregisters only if start() registered the receiver, so repeated calls do nothing. A pending
     * report is dropped.
     */
    public void stop(Context context){

        if(isRegister){

            context.unregisterReceiver(this);
            mHandler.removeCallbacks(mNetworkChangeProcessingRunnable);
            isRegister = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Runs before the listener and window checks, so every broadcast cancels the pending
        // report even when it is then ignored.
        mHandler.removeCallbacks(mNetworkChangeProcessingRunnable);

        if(statusListener_ != null){

            Logger.d(TAG, "onReceive() / intent action : " + intent.getAction());

            if(mRegisterReceiverDelay){

                Logger.d(TAG, "onReceive() / delay... so, return.");
                return;
            }

            ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            mNetworkStatus = getNetworkStatus(networkInfo);
            // For example, CONNECTED at 0 s posts a report for 3 s, and another broadcast at 1 s
            // cancels it and reposts for 4 s, so the listener is called once. A connecting state
            // posts nothing, and because the pending report was already cancelled, the listener
            // waits for the next broadcast.
            if(mNetworkStatus == NetworkStatusMonitor.NETWORK_MOBILE_CONNECTING || mNetworkStatus == NetworkStatusMonitor.NETWORK_WIFI_CONNECTING){
                Logger.e(TAG, "onReceive() / connecting / status : " + mNetworkStatus);
            }else{

                Logger.e(TAG, "onReceive() / post delay status : " + mNetworkStatus);
                mHandler.postDelayed(mNetworkChangeProcessingRunnable, 3000);
            }
        }
    }
}
