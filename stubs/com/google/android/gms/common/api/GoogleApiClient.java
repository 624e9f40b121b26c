// Plain stand-in for Google Play services (GoogleApiClient), written for this project.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A client of the Drive stand-in. Signing in always works; the stand-in knows a single account,
 * so clearing it leaves none and the connection fails until an account is picked and connect()
 * is called again. Callbacks run on the main thread.
 */
public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public Builder useDefaultAccount() {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mFailedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mCallbacks, mFailedListeners);
		}
	}

	private final List<ConnectionCallbacks> mCallbacks;
	private final List<OnConnectionFailedListener> mFailedListeners;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private GoogleApiClient(List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failedListeners) {
		mCallbacks = callbacks;
		mFailedListeners = failedListeners;
	}

	/** Signs in and tells the callbacks it is connected. */
	public void connect() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ConnectionCallbacks callbacks : mCallbacks)
					callbacks.onConnected(null);
			}
		});
	}

	/** Forgets the account; with none left the connection fails and asks for one. */
	public void clearDefaultAccountAndReconnect() {
		final ConnectionResult result = new ConnectionResult();
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (OnConnectionFailedListener listener : mFailedListeners)
					listener.onConnectionFailed(result);
			}
		});
	}
}
