// Stand-in for Google Maps Android API's CameraUpdate: a new target, a new zoom, or both.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate
{
  private final LatLng _target;
  private final Float _zoom;

  CameraUpdate(LatLng target, Float zoom)
  {
    _target = target;
    _zoom = zoom;
  }

  CameraPosition apply(CameraPosition position)
  {
    return new CameraPosition(_target != null ? _target : position.target, _zoom != null ? _zoom : position.zoom);
  }
}
