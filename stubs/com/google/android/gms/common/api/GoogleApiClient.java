// Stand-in for Google Play services' GoogleApiClient (not served here): signs in with the device's
// first Google account (AccountManager, type com.google); with none, connect reports SIGN_IN_REQUIRED,
// resolved by the system's screen to add a Google account.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * Never called by this stub.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The api is dropped, so build() never sees an empty list, where the real build() throws
         * IllegalStateException when no api was added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        /**
         * The scope is dropped and sign-in asks for nothing.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private String accountName;

    private final Runnable reportConnection = new Runnable() {
        @Override
        public void run() {
            connecting = false;
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            if (accounts.length > 0) {
                accountName = accounts[0].name;
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            } else {
                Intent addAccount = new Intent(Settings.ACTION_ADD_ACCOUNT)
                        .putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
                PendingIntent resolution = PendingIntent.getActivity(context, 0, addAccount, PendingIntent.FLAG_IMMUTABLE);
                for (OnConnectionFailedListener listener : failedListeners) {
                    listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution));
                }
            }
        }
    };

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = builder.connectionCallbacks;
        failedListeners = builder.failedListeners;
    }

    /**
     * Reports the outcome on the main thread.
     */
    public void connect() {
        if (!connecting && !isConnected()) {
            connecting = true;
            handler.post(reportConnection);
        }
    }

    public void disconnect() {
        handler.removeCallbacks(reportConnection);
        connecting = false;
        accountName = null;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public boolean isConnected() {
        return accountName != null;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * The name of the signed-in account, null while not connected; what Plus reads.
     */
    public String getAccountName() {
        return accountName;
    }
}
