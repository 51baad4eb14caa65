/*
 * Shows the live sharing screen: a map marker follows the client's location, a status text mirrors
 * the service's status, and buttons stop sharing or send the session URL through a share chooser.
 * The activity registers itself with ClientService as a callback in onResume and removes itself in
 * onPause, so updates reach it only while it is in the foreground. onCreate and onResume also read
 * the location the service already holds, so the marker can appear before any callback arrives.
 * Leaving by the stop button, back or home disconnects the service first.
 */
package com.belratra.myloc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belratra.connection.ClientService;
import com.belratra.connection.ClientServiceCallback;
import com.belratra.connection.LocationInfo;

public class ActiveActivity extends Activity implements ClientServiceCallback
{
  /**
   * Fetched lazily from the map fragment by getMap and stays null until the fragment supplies a
   * map.
   */
  private GoogleMap _map;
  /**
   * Created on the first location that arrives while a map is available; every later location only
   * moves it.
   */
  private Marker _marker = null;
  /**
   * Set by the first error; after that, location updates are skipped and onDisconnected does not
   * finish, so the error dialog stays up until its close button finishes the activity.
   */
  private boolean _disconnected = false;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    Log.w("console", "ActiveActivity.onCreate");

    super.onCreate(savedInstanceState);
    setContentView(R.layout.active);

    View stopButton = findViewById(R.id.stop_sharing);
    stopButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // Routed through onBackPressed so the stop button also disconnects the service before
        // leaving.
        onBackPressed();
      }
    });

    View sendButton = findViewById(R.id.send_link);
    sendButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        String url = ClientService.getInstance().getSessionUrl();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Session URL"));
      }
    });

    // Applies the location and status the service already holds, so the screen is filled before
    // any callback arrives.
    ClientService client = ClientService.getInstance();
    if (client != null)
    {
      LocationInfo location = client.getLocation();
      if (location != null)
      {
        onLocationChanged(location);
      }

      String status = client.getStatus();
      if (status != null)
      {
        onStatus(status);
      }
    }
  }

  @Override
  public void onError(String error)
  {
    Log.w("console", "ActiveActivity.onError");

    if (!_disconnected)
    {
      _disconnected = true;
      // Passing true makes the dialog's close button finish this activity.
      MainActivity.showError(this, error, true);
    }
  }

  @Override
  public void onStatus(String status)
  {
    Log.w("console", "ActiveActivity.onStatus");

    TextView text = (TextView)findViewById(R.id.text_status);
    text.setText(status);
  }

  @Override
  public void onConnected()
  {
    Log.w("console", "ActiveActivity.onConnected");
  }

  @Override
  public void onDisconnected()
  {
    Log.w("console", "ActiveActivity.onDisconnected");

    // After an error, finishing is left to the error dialog's close button.
    if (!_disconnected)
    {
      finish();
    }
  }

  @Override
  public void onLocationChanged(LocationInfo location)
  {
    Log.w("console", "ActiveActivity.onLocationChanged");
    if (!_disconnected)
    {
      updateMarker(location);
    }
  }

  public void onGpsStatusChanged(int satellites)
  {
    // Ignored.
  }

  protected void onResume()
  {
    super.onResume();
    Log.w("console", "ActiveActivity.onResume");
    // Paired with removeHandler in onPause, so callbacks reach this activity only between these
    // two lifecycle calls.
    ClientService.addHandler(this, this);

    ClientService client = ClientService.getInstance();
    if (client != null)
    {
      // Redraws the last known location, since location callbacks were not received while paused.
      LocationInfo location = client.getLocation();
      if (location != null)
      {
        onLocationChanged(location);
      }
    }
  }

  protected void onPause()
  {
    Log.w("console", "ActiveActivity.onPause");
    super.onPause();
    ClientService.removeHandler(this, this);
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    Log.w("console", "ActiveActivity.onOptionsItemSelected");

    boolean result = false;

    // The action bar's home button behaves like back, so it also disconnects.
    if (item.getItemId() == android.R.id.home)
    {
      onBackPressed();
      result = true;
    }
    else
    {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  public void onBackPressed()
  {
    Log.w("console", "ActiveActivity.onBackPressed");

    // Ends the session before the default back handling closes this screen.
    ClientService.getInstance().disconnect();
    super.onBackPressed();

  }

  private GoogleMap getMap()
  {
    if (_map == null)
    {
      MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
      _map = mapFragment.getMap();
      // When the fragment gives no map, _map stays null and the next call tries again
      if (_map == null)
      {
        return null;
      }

      // Reached only once, when the map is first obtained.
      _map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    return _map;
  }

  private void updateMarker(LocationInfo location)
  {
    Log.w("console", String.format("ActiveActivity.updateMarker(%f, %f)", location.getLatitude(), location.getLongitude()));

    LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());

    // The first location with a map creates the marker and zooms to level 14 around it; later
    // locations move the marker and pan the camera.
    if (_marker == null)
    {
      MarkerOptions options = new MarkerOptions();
      options.position(latlng);
      options.title("Current Position");

      // With no map yet, _marker stays null and the next location retries.
      GoogleMap map = getMap();
      if (map != null)
      {
        _marker = map.addMarker(options);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 14));
      }
    }
    else
    {
      _marker.setPosition(latlng);
      // newLatLng pans without changing the zoom, so a zoom the user picked is kept.
      getMap().moveCamera(CameraUpdateFactory.newLatLng(latlng));
    }
  }  
}
