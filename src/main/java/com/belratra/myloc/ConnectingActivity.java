/*
 * Starts a client connection and waits on a progress screen, moving on to ActiveActivity when
 * connected and finishing on disconnect or back. The _disconnected flag marks that this screen is
 * ending, after an error, a disconnect or back, and blocks later callbacks and menu items from
 * acting. Callbacks are registered in onResume only while the connection is still pending, and
 * removed in onPause.
 */
package com.belratra.myloc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.belratra.connection.ClientService;
import com.belratra.connection.ClientServiceCallback;
import com.belratra.connection.LocationInfo;

public class ConnectingActivity extends Activity implements ClientServiceCallback
{
  private boolean _disconnected = false;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.connecting);

    // The outcome is reported through the callbacks registered in onResume.
    ClientService.connect(this);

  }

  @Override
  public void onError(String error)
  {
    Log.w("console",String.format("ConnectingActivity.onError('%s')", error));

    if (!_disconnected)
    {
      _disconnected = true;
      // Passing true makes the dialog's close button finish this screen.
      MainActivity.showError(this, error, true);
    }
  }

  @Override
  public void onStatus(String status)
  {
  }

  @Override
  public void onConnected()
  {
    if (!_disconnected)
    {
      Intent activeIntent = new Intent(this, ActiveActivity.class);
      startActivity(activeIntent);
      // Finishing removes this screen from the back stack, so back from ActiveActivity does not
      // return here.
      finish();
    }

  }

  @Override
  public void onDisconnected()
  {
    Log.w("console","ConnectingActivity.onDisconnected()");

    if (!_disconnected)
    {
      _disconnected = true;
      finish();
    }
  }

  @Override
  public void onLocationChanged(LocationInfo location)
  {
  }

  public void onGpsStatusChanged(int satellites)
  {
    // Ignored.
  }  

  protected void onResume()
  {
    super.onResume();
    Log.w("console", "ConnectingActivity.onResume");

    if (!_disconnected)
    {
      ClientService client = ClientService.getInstance();
      // Covers a connection that completed while this screen was paused and no handler was
      // registered.
      if (client != null && client.isConnected())
      {
        // The client was already connected so just go to the active activity.
        Intent activeIntent = new Intent(this, ActiveActivity.class);
        startActivity(activeIntent);
        finish();
      }
      else
      {
        // Otherwise wait for the connected handler to be called.
        ClientService.addHandler(this, this);
      }      
    }
  }

  protected void onPause()
  {
    super.onPause();
    Log.w("console", "ConnectingActivity.onPause");

    ClientService.removeHandler(this, this);
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Once disconnected, every menu item is reported as handled without any action.
    boolean result = true;

    if (!_disconnected) {
      if (item.getItemId() == android.R.id.home) {
        onBackPressed();
        result = true;
      }
      else {
        result = super.onOptionsItemSelected(item);
      }
    }

    return result;
  }

  public void onBackPressed()
  {
    if (!_disconnected)
    {
      // Set first so a later onDisconnected or a repeated back press does nothing more.
      _disconnected = true;
      ClientService.getInstance().disconnect();
      super.onBackPressed();
    }
  }

}
