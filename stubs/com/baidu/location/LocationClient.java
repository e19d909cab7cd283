// Stand-in for the location SDK (com.baidu.location): only the members the app calls. It hands on to
// the platform: the fix is LocationManager's newest last known location (any provider), and the
// province, city and district come from android.location.Geocoder. The listeners are called back on
// the main thread. No coordinate conversion is done (the coordinate type asked for is kept only).
// Under Robolectric a run sets the fix through ShadowLocationManager and the names through the
// ShadowGeocoder of getGeocoder(context).
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocationClient {

	private static Geocoder geocoder;
	private static Context geocoderContext;

	private final Context context;
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private volatile boolean started = false;

	public LocationClient(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
	}

	/** The geocoder every client asks for names: one per application. */
	public static synchronized Geocoder getGeocoder(Context context) {
		Context app = context.getApplicationContext();
		if (app == null) {
			app = context;
		}
		if (geocoder == null || geocoderContext != app) {
			geocoder = new Geocoder(app, Locale.CHINA);
			geocoderContext = app;
		}
		return geocoder;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/**
	 * Only marks the client started: unlike the SDK's start, it begins no locating, so no fix
	 * comes until requestLocation.
	 */
	public void start() {
		started = true;
	}

	public boolean isStarted() {
		return started;
	}

	public void stop() {
		started = false;
	}

	/** Asks for one fix; the listeners get it (if the client is still started and there is a fix). */
	public void requestLocation() {
		if (!started) {
			return;
		}
		final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		final boolean needAddress = option.isNeedAddress();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final BDLocation location = locate(manager, needAddress);
				if (location == null) {
					return;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (!started) {
							return;
						}
						for (BDLocationListener listener : listeners) {
							listener.onReceiveLocation(location);
						}
					}
				});
			}
		}).start();
	}

	private BDLocation locate(LocationManager manager, boolean needAddress) {
		if (manager == null) {
			return null;
		}
		Location best = null;
		// Fixes come from the platform's last known locations, which may be old, where the SDK
		// locates anew.
		for (String provider : manager.getAllProviders()) {
			try {
				Location fix = manager.getLastKnownLocation(provider);
				if (fix != null && (best == null || fix.getTime() > best.getTime())) {
					best = fix;
				}
			} catch (SecurityException e) {
				// no permission for this provider
			} catch (IllegalArgumentException e) {
				// provider gone
			}
		}
		if (best == null) {
			return null;
		}
		BDLocation location = new BDLocation(best.getLatitude(), best.getLongitude());
		if (needAddress) {
			try {
				List<Address> addresses = getGeocoder(context).getFromLocation(best.getLatitude(),
						best.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					Address address = addresses.get(0);
					location.setAddress(address.getAdminArea(), address.getLocality(),
							address.getSubLocality());
				}
			} catch (IOException e) {
				// no geocoding service: the fix comes without names
			} catch (IllegalArgumentException e) {
				// not a valid position for the geocoder
			}
		}
		return location;
	}
}
