package com.belratra.myloc;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Host fix, named in robolectric.properties: Robolectric refuses GpsStatus listeners on SDK 35
 * whatever the app targets, where a phone takes them from an app that targets SDK 30 or lower, as
 * this one does. As on a phone, each simulated GnssStatus reaches the listeners and getGpsStatus.
 */
@Implements(LocationManager.class)
public class LegacyGpsStatusLocationManager extends ShadowLocationManager
{
  /**
   * Keeps the callback made for each listener, so removal can unregister that same callback.
   */
  private final Map<GpsStatus.Listener, GnssStatus.Callback> _callbacks = new HashMap<>();
  private GnssStatus _status = new GnssStatus.Builder().build();

  @Implementation
  protected boolean addGpsStatusListener(final GpsStatus.Listener listener)
  {
    GnssStatus.Callback callback = new GnssStatus.Callback()
    {
      @Override
      public void onSatelliteStatusChanged(GnssStatus status)
      {
        // Kept for getGpsStatus, which the listener reads after being told of the change.
        _status = status;
        listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
      }
    };
    _callbacks.put(listener, callback);
    // Callbacks run on the main looper, so they arrive when a test idles it.
    return registerGnssStatusCallback(callback, new Handler(Looper.getMainLooper()));
  }

  @Implementation
  protected void removeGpsStatusListener(GpsStatus.Listener listener)
  {
    GnssStatus.Callback callback = _callbacks.remove(listener);
    if (callback != null)
    {
      unregisterGnssStatusCallback(callback);
    }
  }

  @Implementation
  protected GpsStatus getGpsStatus(GpsStatus status)
  {
    // Built fresh from the last status on every call; the argument is not used.
    return GpsStatus.create(_status, 0);
  }
}
