/*
 * Wraps the Tapjoy SDK for the game. initialize hands a background task to the UI thread; that
 * task connects to Tapjoy and sets the user id. On a successful connect it creates one offer-wall
 * placement and one video placement, and each requests content at once. showOfferWall and
 * showVideo forward to those delegates, which show content if it is ready, or else request it and
 * show it when it arrives. Video results go back to the GameActivity through
 * onTapjoyVideoCompleted, and onStart and onStop pass activity lifecycle events to Tapjoy.
 */
package sts.game.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

import sts.game.GameActivity;

public class TapjoyImplementation
{
  /**
   * Gates every debug log line and the SDK logging connect flag.
   */
  private static boolean ms_debug;
  private GameActivity m_gameActivity;
  /**
   * Stays null until a connect succeeds and is set back to null when a connect fails, so the show
   * methods check it first.
   */
  private TapjoyOfferDelegate m_offerDelegate = null;
  private TapjoyVideoDelegate m_videoDelegate = null;
  private String m_packageName;
  private String m_tapjoyAppId;

  /**
   * Owns one placement; m_autoShow records that a show was asked for before content was ready.
   */
  class TapjoyOfferDelegate
  {
    TJPlacement m_placement;
    Boolean m_autoShow;

    TapjoyOfferDelegate(Context context, String placementName)
    {
      if (ms_debug)
	Log.i(m_packageName, "TapjoyOfferDelegate: "+placementName);

      m_placement = new TJPlacement(context, placementName, new TJPlacementListener() {
	  @Override
	  public void onRequestSuccess(final TJPlacement placement) {
	    if (ms_debug)
	      Log.i(m_packageName, "onRequestSuccess: "+placement.getName());
	  }
	  
	  @Override
	  public void onRequestFailure(final TJPlacement placement, final TJError error) {
	    if (ms_debug)
	      Log.i(m_packageName, "onRequestFailure: "+placement.getName());
	    // The identity check ignores callbacks for any other placement; a failed request is
	    // retried with a new request.
	    if (m_placement == placement) {
	      // Fetch new one
	      m_placement.requestContent();
	    }
	  }
	  
	  @Override
	  public void onContentReady(final TJPlacement placement) {
	    if (ms_debug)
	      Log.i(m_packageName, "onContentReady: "+placement.getName());
	    // Content is shown automatically only for a pending show request, and the flag is then
	    // cleared so later preloads stay hidden.
	    if (m_placement == placement) {
	      if (m_autoShow) {
		placement.showContent();
	      }
	      m_autoShow = false;
	    }
	  }
	  
	  @Override
	  public void onContentShow(final TJPlacement placement) {
	    if (ms_debug)
	      Log.i(m_packageName, "onContentShow: "+placement.getName());
	  }
	  
	  @Override
	  public void onContentDismiss(final TJPlacement placement) {
	    if (ms_debug)
	      Log.i(m_packageName, "onContentDismiss: "+placement.getName());
	    // After dismissal the next content is prefetched so a later show can be immediate.
	    if (m_placement == placement) {
	      // Fetch new one
	      m_placement.requestContent();
	    }
	  }
	  
	  @Override
	  public void onPurchaseRequest(final TJPlacement placement, final TJActionRequest request, final String productId) {
	    if (ms_debug)
	      Log.i(m_packageName, "onPurchaseRequest: "+placement.getName());
	  }
	  
	  @Override
	  public void onRewardRequest(final TJPlacement placement, final TJActionRequest request, final String itemId, int quantity) {
	    if (ms_debug)
	      Log.i(m_packageName, "onRewardRequest: "+placement.getName());
	  }
	});

      m_autoShow = false;
    }

    public void finalizeInit()
    {
      m_placement.requestContent();
    }

    void showContent()
    {
      if (ms_debug)
	Log.i(m_packageName, "showContent: "+m_placement.getName());

      // Example: the player opens the offer wall before preloading finishes, so content is
      // requested and m_autoShow becomes true, and onContentReady then shows it.
      if (m_placement.isContentReady()) {
	if (ms_debug)
	  Log.i(m_packageName, "showContent: "+m_placement.getName()+" content ready");
	m_placement.showContent();
      }
      else {
	if (ms_debug)
	  Log.i(m_packageName, "showContent: "+m_placement.getName()+" request content");
	// Fetch content
	m_placement.requestContent();
	m_autoShow = true;
      }
    }
  }

  /**
   * Adds a video listener to the inherited placement and reports the outcome to the game activity.
   */
  class TapjoyVideoDelegate extends TapjoyOfferDelegate
  {
    TapjoyVideoDelegate(Context context, String placementName)
    {
      super(context, placementName);

      if (ms_debug)
	Log.i(m_packageName, "TapjoyVideoDelegate");

      m_placement.setVideoListener(new TJPlacementVideoListener() {
	  @Override
	  public void onVideoStart(final TJPlacement placement) {
	    // Video started
	    if (ms_debug)
	      Log.i(m_packageName, "TapjoyVideoDelegate:onVideoStart: "+placement.getName());
	  }
	  
	  @Override
	  public void onVideoError(final TJPlacement placement, final String errorMessage) {
	    if (ms_debug)
	      Log.i(m_packageName, "TapjoyVideoDelegate:onVideoError: "+placement.getName());
	    // Only this delegate's placement reports; an error reports false and completion reports
	    // true.
	    if (m_placement == placement)
	      m_gameActivity.onTapjoyVideoCompleted(false);
	  }
	  
	  @Override
	  public void onVideoComplete(final TJPlacement placement) {
	    if (ms_debug)
	      Log.i(m_packageName, "TapjoyVideoDelegate:onVideoComplete: "+placement.getName());
	    if (m_placement == placement)
	      m_gameActivity.onTapjoyVideoCompleted(true);
	  }
	});
    }
  }

  /**
   * Runs the Tapjoy connect off the UI thread.
   */
  private class Init extends AsyncTask<Void, Void, Void>
  {
    private final Context m_context;
    private final String m_accountId;

    Init(Context context, String accountId)
    {
      m_context = context;
      m_accountId = accountId;
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
      if (ms_debug) {
        Log.i(m_packageName, "initialize tapjoyAppId "+m_tapjoyAppId);
	Log.i(m_packageName, "initialize accountId "+m_accountId);
      }

      // The only flag set turns on SDK logging in debug mode; otherwise the map stays empty.
      Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();

      // For debug builds, enable logging
      if (ms_debug)
        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");

      Tapjoy.connect(m_context, m_tapjoyAppId, connectFlags, new TJConnectListener() {
	  @Override
	  public void onConnectSuccess()
	  {
	    // set up placements and request their content
	    if (ms_debug)
	      Log.i(m_packageName, "Tapjoy.connect.onConnectSuccess");
	    // The null checks keep existing delegates, and their preloaded content, if the connect
	    // succeeds again.
	    if (m_offerDelegate == null) {
	      m_offerDelegate = new TapjoyOfferDelegate(m_context, "offer_wall");
	      m_offerDelegate.finalizeInit();
	    }
	    if (m_videoDelegate == null) {
	      m_videoDelegate = new TapjoyVideoDelegate(m_context, "free_item_movie");
	      m_videoDelegate.finalizeInit();
	    }
	  }
	    
	  @Override
	  public void onConnectFailure()
	  {
	    if (ms_debug)
	      Log.i(m_packageName, "Tapjoy.connect.onConnectFailure");
	    // With both cleared, showOfferWall does nothing and showVideo reports failure at once.
	    m_offerDelegate = null;
	    m_videoDelegate = null;
	  }
	});

      // Runs right after connect is started, without waiting for its callback.
      Tapjoy.setUserID(m_accountId);

      return null;
    }
  }

  public TapjoyImplementation(GameActivity gameActivity, String packageName, String tapjoyAppId)
  {
    m_gameActivity = gameActivity;
    // The log tag is the package name plus ".tapjoy", e.g. "a.b" becomes "a.b.tapjoy".
    m_packageName = packageName+".tapjoy";
    m_tapjoyAppId = tapjoyAppId;
  }

  public void initialize(final Context context, final String accountId)
  {
    // The AsyncTask is created and started on the UI thread, as AsyncTask requires.
    m_gameActivity.runOnUiThread(() -> {
	// From Honeycomb on, plain execute runs tasks one at a time, so the thread-pool executor keeps
	// Init from waiting behind other tasks.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	  new Init(context, accountId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	else {
	  new Init(context, accountId).execute();
	}
      });
  }

  public void onStart(Activity activity)
  {
    if (ms_debug)
      Log.i(m_packageName, "onStart");
    Tapjoy.onActivityStart(activity);
  }
  
  public void onStop(Activity activity)
  {
    if (ms_debug)
      Log.i(m_packageName, "onStop");
    Tapjoy.onActivityStop(activity);
  }

  public void showOfferWall(Context context)
  {
    if (ms_debug)
      Log.i(m_packageName, "calling showOfferWall");
    if (m_offerDelegate != null) {
      m_offerDelegate.showContent();
    }
  }

  public void showVideo(Context context)
  {
    if (ms_debug)
      Log.i(m_packageName, "calling showVideo");
    if (m_videoDelegate != null) {
      m_videoDelegate.showContent();
    }
    else {
      // With no video delegate the game is told at once that no video completed.
      m_gameActivity.onTapjoyVideoCompleted(false);
    }
  }
}
