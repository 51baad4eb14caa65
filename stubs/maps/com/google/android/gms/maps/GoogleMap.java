// Stand-in for Google Maps Android API's GoogleMap: it renders nothing and keeps the markers,
// camera, map type and UiSettings that the code asks for, so they can be read back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
  public static final int MAP_TYPE_NORMAL = 1;

  private final UiSettings _uiSettings = new UiSettings();
  private final List<Marker> _markers = new ArrayList<Marker>();
  private CameraPosition _cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
  private int _mapType = MAP_TYPE_NORMAL;

  public UiSettings getUiSettings()
  {
    return _uiSettings;
  }

  public void setMapType(int mapType)
  {
    _mapType = mapType;
  }

  public int getMapType()
  {
    return _mapType;
  }

  /**
   * A MarkerOptions with no position gives a marker at null here, while the real GoogleMap throws.
   */
  public Marker addMarker(MarkerOptions options)
  {
    Marker marker = new Marker(options.getPosition(), options.getTitle());
    _markers.add(marker);
    return marker;
  }

  public List<Marker> getMarkers()
  {
    return _markers;
  }

  public void moveCamera(CameraUpdate update)
  {
    _cameraPosition = update.apply(_cameraPosition);
  }

  public CameraPosition getCameraPosition()
  {
    return _cameraPosition;
  }
}
