// Stand-in for Google Maps Android API's UiSettings: it keeps each setting so it can be read back.
package com.google.android.gms.maps;

/**
 * Flags change nothing drawn, unlike the real class, whose settings switch the map's gestures and
 * buttons.
 */
public final class UiSettings
{
  private boolean _scrollGestures = true;
  private boolean _zoomGestures = true;
  private boolean _tiltGestures = true;
  private boolean _rotateGestures = true;
  private boolean _myLocationButton = true;
  private boolean _zoomControls = true;

  public void setAllGesturesEnabled(boolean enabled)
  {
    _scrollGestures = enabled;
    _zoomGestures = enabled;
    _tiltGestures = enabled;
    _rotateGestures = enabled;
  }

  public void setScrollGesturesEnabled(boolean enabled)
  {
    _scrollGestures = enabled;
  }

  public void setTiltGesturesEnabled(boolean enabled)
  {
    _tiltGestures = enabled;
  }

  public void setRotateGesturesEnabled(boolean enabled)
  {
    _rotateGestures = enabled;
  }

  public void setMyLocationButtonEnabled(boolean enabled)
  {
    _myLocationButton = enabled;
  }

  public void setZoomControlsEnabled(boolean enabled)
  {
    _zoomControls = enabled;
  }

  public boolean isScrollGesturesEnabled()
  {
    return _scrollGestures;
  }

  public boolean isZoomGesturesEnabled()
  {
    return _zoomGestures;
  }

  public boolean isTiltGesturesEnabled()
  {
    return _tiltGestures;
  }

  public boolean isRotateGesturesEnabled()
  {
    return _rotateGestures;
  }

  public boolean isMyLocationButtonEnabled()
  {
    return _myLocationButton;
  }

  public boolean isZoomControlsEnabled()
  {
    return _zoomControls;
  }
}
