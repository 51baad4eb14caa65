// Stand-in for Google Maps Android API's MapFragment, which no registry reached here serves: a
// real android.app.Fragment whose view is a plain coloured View; it draws no map.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment
{
  private final GoogleMap _map = new GoogleMap();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = new View(inflater.getContext());
    view.setBackgroundColor(0xFFAAD3DF);
    return view;
  }

  /**
   * Never null here, unlike the real getMap before the fragment's view exists.
   */
  public GoogleMap getMap()
  {
    return _map;
  }
}
