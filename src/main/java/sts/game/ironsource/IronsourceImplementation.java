/*
 * Wraps the IronSource SDK for the game. The constructor stores the app id and a log tag.
 * initialize starts SDK setup in a background task launched from the UI thread, and the remaining
 * methods forward activity lifecycle events and offerwall requests to the SDK. Only Init calls
 * IronSource.init.
 */
package sts.game.ironsource;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;

import sts.game.GameActivity;

public class IronsourceImplementation {
  public IronsourceImplementation( GameActivity gameActivity, String packageName, String ironsourceAppId ) {
    m_gameActivity = gameActivity;
    // The suffixed package name serves only as the log tag.
    m_packageName = packageName + ".ironsource";
    m_ironsourceAppId = ironsourceAppId;
  }

  public void initialize( final String accountId ) {
    // The AsyncTask is created and started on the UI thread.
    m_gameActivity.runOnUiThread(new Runnable() {
      public void run() {
        // From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool lets
        // Init run beside other AsyncTasks.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
          new Init( accountId ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
        } else {
          new Init( accountId ).execute();
        }
      }
    });
  }

  private class Init extends AsyncTask<Void, Void, Void> {
    Init( final String accountId ) {
      m_accountId = accountId;
    }

    @Override
    protected Void doInBackground(Void... unused) {
      if( ms_debug ) {
        Log.i( m_packageName, "initialize ironsourceAppId " + m_ironsourceAppId );
        Log.i( m_packageName, "initialize accountId " + m_accountId );
      }
      // The user id is set before IronSource.init runs.
      IronSource.setUserId(m_accountId);
      IronSource.init( m_gameActivity, m_ironsourceAppId );

      return null;
    }

    private final String m_accountId;
  }

  public void onPause( Activity activity ) {
    if( ms_debug ) { Log.i( m_packageName, "onPause" ); }
    // IronSource SDK lifecycle methods
    IronSource.onPause( activity );
  }

  public void onResume( Activity activity ) {
    if( ms_debug ) { Log.i( m_packageName, "onResume" ); }
    // IronSource SDK lifecycle methods
    IronSource.onResume( activity );
  }

  public void showOfferWall() {
    if( ms_debug ) { Log.i( m_packageName, "calling showOfferWall" ); }
    IronSource.showOfferwall();
  }

  private String m_packageName;
  /**
   * This is off by default, so every debug log call in this class is skipped.
   */
  private static boolean ms_debug = false;
  private GameActivity m_gameActivity;
  private String m_ironsourceAppId;
}
