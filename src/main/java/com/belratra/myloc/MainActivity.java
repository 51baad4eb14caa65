/*
 * Start screen that shows the device's position on a map with gestures and controls turned off,
 * while a start-sharing button stays hidden until the first location arrives. Before then, the
 * satellite count from onGpsStatusChanged is shown; the first location hides it and the
 * location-service warning. The activity registers with ClientService in onResume and unregisters
 * in onPause, and on resume replays the location the service already holds. The static showError
 * builds the error dialog that the connecting and active screens also use, optionally finishing
 * the caller when it closes.
 */
package com.belratra.myloc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belratra.connection.ClientService;
import com.belratra.connection.ClientServiceCallback;
import com.belratra.connection.LocationInfo;

public class MainActivity extends Activity implements ClientServiceCallback
{
  /**
   * Created on the first location that arrives while a map is available; every later location only
   * moves it.
   */
  private Marker _marker = null;
  /**
   * Last location received; while it is null, satellite counts are still shown.
   */
  private LocationInfo _location;
  private GoogleMap _map;

  /**
   * Creates the activity.
   *
   * @param savedInstanceState the saved instance state to use.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);

    Button button = (Button)findViewById(R.id.start_sharing);
    // Captured because inside the listener, this refers to the anonymous listener rather than the
    // activity.
    final Activity activity = this;
    button.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Intent connectIntent = new Intent(activity, ConnectingActivity.class);
        startActivity(connectIntent);
      }
    });
    // Hidden until onLocationChanged shows it, so sharing cannot start before a position is known.
    button.setVisibility(View.INVISIBLE);
  }

  /**
   * Shows a dialog titled with error_title, holding the message and a single neutral close button;
   * with finishOnClose true, pressing close also finishes the given activity, as
   * ConnectingActivity and ActiveActivity request in their onError.
   */
  static public void showError(final Activity activity, final String error, final boolean finishOnClose)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.error_title);
    builder.setMessage(error);

    String close = activity.getString(R.string.close_button);
    builder.setNeutralButton(close, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        dialog.dismiss();
        if (finishOnClose)
        {
          activity.finish();
        }
      }
    });

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  private GoogleMap getMap()
  {
    if (_map == null)
    {
      MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
      _map = mapFragment.getMap();
      if (_map == null)
      {
        return null;
      }

      UiSettings settings = _map.getUiSettings();
      // Turns off the gestures and controls on the map.
      settings.setAllGesturesEnabled(false);
      settings.setMyLocationButtonEnabled(false);
      settings.setRotateGesturesEnabled(false);
      settings.setScrollGesturesEnabled(false);
      settings.setTiltGesturesEnabled(false);
      settings.setZoomControlsEnabled(false);

      _map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
      // Starts fully zoomed out at level 0 until the first location zooms to 14.
      _map.moveCamera(CameraUpdateFactory.zoomTo(0.0f));
    }

    return _map;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    Log.w("console", "MainActivity.onResume");
    ClientService.addHandler(this, this);

    ClientService client = ClientService.getInstance();
    if (client != null)
    {
      LocationInfo location = client.getLocation();
      if (location != null)
      {
        onLocationChanged(location);
      }
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    Log.w("console", "MainActivity.onPause");
    ClientService.removeHandler(this, this);
  }

  private void updateMarker(LocationInfo location)
  {
    LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
    // The first location with a map creates the marker and zooms to level 14; without a map the
    // marker stays null and the next location retries.
    if (_marker == null)
    {
      MarkerOptions options = new MarkerOptions();
      options.position(latlng);
      options.title("Current Position");

      GoogleMap map = getMap();
      if (map != null)
      {
        _marker = map.addMarker(options);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 14));
      }
    }
    else
    {
      // Only the marker moves; the camera stays where the first location put it.
      _marker.setPosition(latlng);
    }
  }

  @Override
  public void onLocationChanged(LocationInfo location)
  {
    // Show current location on map.
    Log.w("console", String.format("Location changed to %f, %f", location.getLatitude(), location.getLongitude()));

    updateMarker(location);

    // Runs on every location, so after the first one the satellite text and warning stay hidden
    // and the start button stays visible.
    findViewById(R.id.satellite_stats).setVisibility(View.INVISIBLE);
    findViewById(R.id.location_service_warning).setVisibility(View.INVISIBLE);
    findViewById(R.id.start_sharing).setVisibility(View.VISIBLE);

    _location = location;
  }

  public void onGpsStatusChanged(int satellites)
  {
    // Only before the first location; for 5 satellites the text reads "Found Satellites: 5".
    if (_location == null)
    {
      TextView text = (TextView)findViewById(R.id.satellite_stats);
      String satelliteDetails = String.format("Found Satellites: %d", satellites);
      text.setText(satelliteDetails);
    }
  }  

  @Override
  public void onError(String error)
  {
    Log.w("console", String.format("MainActivity.onError('%s')", error));
    // Passing false closes the dialog but leaves this start screen open.
    showError(this, error, false);
  }

  @Override
  public void onStatus(String status)
  {
  }

  @Override
  public void onConnected()
  {
    Log.w("console", "MainActivity.onConnected()");
  }

  @Override
  public void onDisconnected()
  {
    Log.w("console", "MainActivity.onDisconnected()");
  }
}
