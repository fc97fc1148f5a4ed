/*
 * Tracks whether the device has an active network and whether it is Wi-Fi, and reports each change
 * to BradeRoSdkLib.ReachabilityUpdateStatus. initialize starts a timer that calls
 * _updateReachabilityStatus every second. That method reads the status through
 * currentReachabilityStatus and compares it with the shared _lastNetworkStatus.
 * currentReachabilityStatus gets its Context from Util.getMainActivity, so Util.setMainActivity
 * must be called first.
 */
package com.bradero.ghsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Timer;
import java.util.TimerTask;

class Reachability {

    private interface ReachabilityObtainer {
        Types.NetworkStatus get(Context context);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // / Singleton

    private static Reachability _instance = null;
    private boolean _inited = false;
    protected Types.NetworkStatus _lastNetworkStatus = Types.NetworkStatus.kNotReachable;

    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static Reachability instance() {
        if (_instance == null) {
            _instance = new Reachability();
        }
        return _instance;
    }

    /**
     * Runs first on the caller's thread and then on the Timer thread. Because _lastNetworkStatus
     * starts at kNotReachable, an offline device at startup reports nothing, while a Wi-Fi
     * connection at startup reports code 1.
     */
    protected void _updateReachabilityStatus() {
        Types.NetworkStatus newStatus = currentReachabilityStatus();

        if (newStatus != _lastNetworkStatus) {
            _lastNetworkStatus = newStatus;

            BradeRoSdkLib.ReachabilityUpdateStatus(newStatus.toInt());
        }
    }

    public Types.NetworkStatus currentReachabilityStatus() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Util.getMainActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // A network that is still connecting already counts as reachable, and any network type
        // other than Wi-Fi maps to kReachableViaWWAN.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                ? Types.NetworkStatus.kReachableViaWiFi
                : Types.NetworkStatus.kReachableViaWWAN;
        }
        else {
            return Types.NetworkStatus.kNotReachable;
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Public interface
    // //////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // /////////////////////////////////////////////
    // / Initialization
    // /////////////////////////////////////////////

    public boolean initialize() {
        // Later calls skip setup, so only one timer is ever started, and the method returns true
        // in every case.
        if (!_inited) {
            _inited = true;

            BradeRoSdkLib.initialize();
            _updateReachabilityStatus();

            // Poll the network status once per second
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    _updateReachabilityStatus();
                }
            };
            Timer timer = new Timer();
            timer.scheduleAtFixedRate(timerTask, 0, 1000);
        }

        return _inited;
    }

}
