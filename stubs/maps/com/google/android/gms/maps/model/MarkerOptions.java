// Stand-in for Google Maps Android API's MarkerOptions.
package com.google.android.gms.maps.model;

/**
 * Holds only a position and title for addMarker.
 */
public final class MarkerOptions
{
  private LatLng _position;
  private String _title;

  public MarkerOptions position(LatLng position)
  {
    _position = position;
    return this;
  }

  public MarkerOptions title(String title)
  {
    _title = title;
    return this;
  }

  public LatLng getPosition()
  {
    return _position;
  }

  public String getTitle()
  {
    return _title;
  }
}
