// Stand-in for Google Maps Android API's Marker: it keeps its position and title.
package com.google.android.gms.maps.model;

public final class Marker
{
  private LatLng _position;
  private final String _title;

  public Marker(LatLng position, String title)
  {
    _position = position;
    _title = title;
  }

  public void setPosition(LatLng position)
  {
    _position = position;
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
