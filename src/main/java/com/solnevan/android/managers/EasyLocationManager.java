/*
 * Wraps the system LocationManager in one process-wide instance that starts and stops location
 * updates for each caller listener and remembers the newest fix. start registers one
 * ForwardingListener per caller listener with every enabled provider, GPS and network, and keys it
 * in listeners so stop and stopAll can unregister it later. Each fix goes through the
 * ForwardingListener, which stores it in lastLocation before calling the caller. getLocation
 * answers from that field, else from the providers' last-known fixes. Updates are delivered on the
 * main looper.
 */
package com.solnevan.android.managers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * A thin layer over LocationManager. It keeps the last location its listeners received, and
 * forwards updates to the callers' listeners (GPS and network, where enabled).
 */
public class EasyLocationManager {
	private static final String TAG = "EasyLocationManager";
	/**
	 * Minimum time and distance between updates, passed to every request.
	 */
	private static final long MIN_TIME_MS = 10000;
	private static final float MIN_DISTANCE_M = 10;
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private static EasyLocationManager instance;

	private final Context context;
	private final LocationManager locationManager;
	/**
	 * Written by every forwarded fix and never cleared, so once it is set getLocation no longer
	 * asks the providers.
	 */
	private Location lastLocation;
	// The listener registered with the system for each caller's listener (null for none).
	private final Map<LocationListener, ForwardingListener> listeners = new HashMap<LocationListener, ForwardingListener>();

	private EasyLocationManager(Context context) {
		// Keeps the application context when there is one, so the shared instance does not hold on
		// to an activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The context matters only on the first call; later calls return the instance built from that
	 * first context.
	 */
	public static synchronized EasyLocationManager getInstance(Context context) {
		if (instance == null) {
			instance = new EasyLocationManager(context);
		}
		return instance;
	}

	public static boolean isLocationEnabled(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return false;
		}
		// From Android 9 the system location switch decides; before that, any enabled GPS or
		// network provider counts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return manager.isLocationEnabled();
		}
		for (String provider : PROVIDERS) {
			if (isProviderEnabled(manager, provider)) {
				return true;
			}
		}
		return false;
	}

	public static boolean checkAllowedAppUseLocation(Context context) {
		// Either the fine or the coarse permission is enough.
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Starts continuous updates; listener may be null (the updates then only refresh getLocation).
	 */
	public static void quickStart(Context context, LocationListener listener) {
		getInstance(context).start(listener, false);
	}

	/**
	 * Stops every update started here.
	 */
	public static void quickStop(Context context) {
		getInstance(context).stopAll();
	}

	/**
	 * Delivers one location to listener, then stops.
	 */
	public static void quickStartForSingleLocation(Context context, LocationListener listener) {
		getInstance(context).start(listener, true);
	}

	public static void removeListener(Context context, LocationListener listener) {
		getInstance(context).stop(listener);
	}

	/**
	 * The last location received here, else the newest last-known location of the enabled
	 * providers; null when none is known or location use is not allowed.
	 */
	public Location getLocation() {
		// A fix received here wins whatever its age.
		if (lastLocation != null) {
			return lastLocation;
		}
		Location best = null;
		for (String provider : PROVIDERS) {
			if (!isProviderEnabled(locationManager, provider)) {
				continue;
			}
			try {
				Location location = locationManager.getLastKnownLocation(provider);
				// The newest fix by time wins: a GPS fix stamped 1000 loses to a network fix
				// stamped 2000.
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				// A missing permission skips that provider, which leaves null when no provider
				// answered.
				Log.w(TAG, "No location permission", e);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Unknown provider " + provider, e);
			}
		}
		return best;
	}

	private synchronized void start(LocationListener listener, boolean single) {
		// Stopping first means a second start for the same listener replaces the first
		// registration instead of adding another; null is a key too, so two starts with a null
		// listener share one slot.
		stop(listener);
		if (locationManager == null) {
			return;
		}
		ForwardingListener forwarding = new ForwardingListener(listener, single);
		boolean requested = false;
		for (String provider : PROVIDERS) {
			if (!isProviderEnabled(locationManager, provider)) {
				continue;
			}
			try {
				// The same ForwardingListener is registered with each enabled provider, so a
				// single-location request takes the first fix from whichever provider answers
				// first.
				locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, forwarding, Looper.getMainLooper());
				requested = true;
			} catch (SecurityException e) {
				Log.w(TAG, "No location permission", e);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Unknown provider " + provider, e);
			}
		}
		// Recorded only when at least one provider accepted the request; otherwise stop has
		// nothing to remove.
		if (requested) {
			listeners.put(listener, forwarding);
		}
	}

	private synchronized void stop(LocationListener listener) {
		ForwardingListener forwarding = listeners.remove(listener);
		if (forwarding != null && locationManager != null) {
			locationManager.removeUpdates(forwarding);
		}
	}

	private synchronized void stopAll() {
		if (locationManager != null) {
			for (ForwardingListener forwarding : listeners.values()) {
				locationManager.removeUpdates(forwarding);
			}
		}
		// Cleared even without a LocationManager, so no stale entries remain.
		listeners.clear();
	}

	private static boolean isProviderEnabled(LocationManager manager, String provider) {
		try {
			return manager != null && manager.isProviderEnabled(provider);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Records each location, then passes it on; a single-location listener stops after the
	 * first.
	 */
	private class ForwardingListener implements LocationListener {
		private final LocationListener target;
		private final boolean single;

		ForwardingListener(LocationListener target, boolean single) {
			this.target = target;
			this.single = single;
		}

		@Override
		public void onLocationChanged(Location location) {
			// Stored before the caller runs, so a getLocation call inside the callback already
			// returns this fix.
			lastLocation = location;
			if (single) {
				synchronized (EasyLocationManager.this) {
					// If a later start for the same target has replaced this entry, the entry is
					// left alone; only this listener's own entry is removed, which keeps the newer
					// registration in place.
					if (listeners.get(target) == this) {
						listeners.remove(target);
					}
				}
				// Unregisters from both providers at once, because this one object was registered
				// with each.
				locationManager.removeUpdates(this);
			}
			if (target != null) {
				target.onLocationChanged(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (target != null) {
				target.onStatusChanged(provider, status, extras);
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (target != null) {
				target.onProviderEnabled(provider);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (target != null) {
				target.onProviderDisabled(provider);
			}
		}
	}
}
