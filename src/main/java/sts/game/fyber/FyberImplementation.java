/*
 * Wraps the Fyber ad SDK for the game activity: starting it with the player's account id, opening
 * the offer wall, and checking for and showing rewarded videos and interstitials. Video and
 * interstitial checks run on the UI thread and report availability to native code through
 * GameActivity.Jni calls queued on the render view. A found ad's intent is kept until the matching
 * show method starts it for a result and clears it, so each check yields at most one showing.
 * Video completion comes back through onActivityResult, which reports it and starts the next video
 * check.
 */
package sts.game.fyber;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.InterstitialRequester;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.utils.FyberLogger;

import java.lang.ref.WeakReference;

import sts.game.GameActivity;

public class FyberImplementation
{
    private final GameActivity m_activity;
    /**
     * Request codes passed to startActivityForResult; onActivityResult compares only against the
     * video code.
     */
    private final int m_offersActivityRequestCode;
    private final int m_videoActivityRequestCode;
    private final int m_interstitialActivityRequestCode;
    private final boolean m_enableLogging;

    /**
     * Intents from the latest successful checks, written by the request callbacks and cleared by
     * the show methods after one launch.
     */
    private Intent m_availableVideoIntent;
    private Intent m_availableInterstitialIntent;

    public
    FyberImplementation(
            GameActivity activity,
            int offersActivityRequestCode,
            int videoActivityRequestCode,
            int interstitialActivityRequestCode,
            boolean enableLogging)
    {
        m_activity = activity;
        m_offersActivityRequestCode = offersActivityRequestCode;
        m_videoActivityRequestCode = videoActivityRequestCode;
        m_interstitialActivityRequestCode = interstitialActivityRequestCode;
        m_enableLogging = enableLogging;
    }

    /**
     * Does nothing when the app id is empty; otherwise the init task is created on the UI thread
     * and, from Honeycomb on, runs on the shared thread pool rather than the default serial
     * executor.
     */
    public void
    load(
            final String accountId)
    {
        //
        // If the Fyber app ID is blank, disable functionality.
        //

        if (!GameActivity.ms_fyberAppId.isEmpty())
        {
            m_activity.runOnUiThread(() ->
            {
                Init fyberInit = new Init(accountId, m_activity, m_enableLogging);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    // Launch using the THREAD_POOL_EXECUTOR to allow calls to occur
                    // parallel.

                    fyberInit.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                {
                    fyberInit.execute();
                }
            });
        }
    }

    /**
     * Requests the offer wall from the calling thread; when offers exist the returned intent
     * starts at once with the offers request code, while errors and empty results are only logged
     * when logging is on.
     */
    public void
    showOfferWall()
    {
        RequestCallback requestCallback = new RequestCallback()
        {
            @Override
            public void
            onRequestError(
                    RequestError requestError)
            {
                if (m_enableLogging)
                {
                    Log.d(GameActivity.ms_packageName, "Fyber: Something went wrong with the offer request: " + requestError.getDescription());
                }
            }

            @Override
            public void
            onAdAvailable(
                    Intent intent)
            {
                m_activity.startActivityForResult(intent, m_offersActivityRequestCode);

                if (m_enableLogging)
                {
                    Log.d(GameActivity.ms_packageName, "Fyber: Offers are available");
                }
            }

            @Override
            public void
            onAdNotAvailable(
                    AdFormat adFormat)
            {
                if (m_enableLogging)
                {
                    Log.d(GameActivity.ms_packageName, "Fyber: No offers available");
                }
            }
        };

        // Launch the OfferWall if there are Offers available
        OfferWallRequester.create(requestCallback).request(m_activity);
    }

    public void
    checkForAvailableVideo()
    {
        // The checking flag is set before the request is even queued, so native code sees a check
        // in progress at once; every callback path clears it together with the availability result
        // in notifyResult.
        GameActivity.Jni.setFyberIsCheckingForVideo(true);
        m_activity.runOnUiThread(() ->
        {
            RequestCallback requestCallback = new RequestCallback()
            {
                private void
                notifyResult(
                        final boolean available)
                {
                    // Queued onto the render view so both native calls run there, in this order,
                    // rather than on the UI thread.
                    m_activity.getRenderView().queueEvent(() ->
                    {
                        GameActivity.Jni.setFyberIsCheckingForVideo(false);
                        GameActivity.Jni.setFyberIsVideoAvailable(available);
                    });
                }

                @Override
                public void
                onRequestError(
                        RequestError requestError)
                {
                    notifyResult(false);

                    if (m_enableLogging)
                    {
                        Log.d(GameActivity.ms_packageName, "Fyber: Something went wrong with the video request: " + requestError.getDescription());
                    }
                }

                @Override
                public void
                onAdAvailable(
                        Intent intent)
                {
                    // Stored before notifying, so by the time native code sees the video as
                    // available, showVideo has an intent to start.
                    m_availableVideoIntent = intent;

                    notifyResult(true);

                    if (m_enableLogging)
                    {
                        Log.d(GameActivity.ms_packageName, "Fyber: Video is available");
                    }
                }

                @Override
                public void
                onAdNotAvailable(
                        AdFormat adFormat)
                {
                    notifyResult(false);

                    if (m_enableLogging)
                    {
                        Log.d(GameActivity.ms_packageName, "Fyber: No video available");
                    }
                }
            };


            // Launch the VideoAd if there are videos available
            RewardedVideoRequester.create(requestCallback).request(m_activity);
        });
    }

    /**
     * No-op until a check has succeeded; tells native code the video started, launches it and
     * clears the intent, so a second call needs a new check.
     */
    public void
    showVideo()
    {
        if (m_availableVideoIntent != null)
        {
            GameActivity.Jni.fyberVideoStarted();
            m_activity.startActivityForResult(m_availableVideoIntent, m_videoActivityRequestCode);
            m_availableVideoIntent = null;
        }
    }

    /**
     * Same flow as the video check but with no checking flag, only the availability result;
     * notifyResult sits on the Runnable so the callback created in run can reach it.
     */
    public void
    checkForAvailableInterstitial()
    {
        m_activity.runOnUiThread(new Runnable()
        {
            private void
            notifyResult(
                    final boolean available)
            {
                m_activity.getRenderView().queueEvent(() -> GameActivity.Jni.setFyberIsInterstitialAvailable(available));
            }

            @Override
            public void
            run()
            {
                RequestCallback requestCallback = new RequestCallback()
                {
                    @Override
                    public void
                    onRequestError(
                            RequestError requestError)
                    {
                        notifyResult(false);

                        if (m_enableLogging)
                        {
                            Log.d(GameActivity.ms_packageName, "Fyber: Something went wrong with the interstitial request: " + requestError.getDescription());
                        }
                    }

                    @Override
                    public void
                    onAdAvailable(
                            Intent intent)
                    {
                        m_availableInterstitialIntent = intent;

                        notifyResult(true);

                        if (m_enableLogging)
                        {
                            Log.d(GameActivity.ms_packageName, "Fyber: Interstitial is available");
                        }
                    }

                    @Override
                    public void
                    onAdNotAvailable(
                            AdFormat adFormat)
                    {
                        notifyResult(false);

                        if (m_enableLogging)
                        {
                            Log.d(GameActivity.ms_packageName, "Fyber: No interstitial available");
                        }
                    }
                };


                // Launch the Interstitial if there are available
                InterstitialRequester.create(requestCallback).request(m_activity);
            }
        });
    }

    /**
     * Launches the stored interstitial once and clears it; unlike showVideo it sends no start
     * notice to native code.
     */
    public void
    showInterstitial()
    {
        if (m_availableInterstitialIntent != null)
        {
            m_activity.startActivityForResult(m_availableInterstitialIntent, m_interstitialActivityRequestCode);
            m_availableInterstitialIntent = null;
        }
    }


    public void
    onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data)
    {
        // Only the video request code is handled here; completion is reported before the next
        // check is requested, both in one event on the render view.
        if (requestCode == m_videoActivityRequestCode)
        {
            // Report completion of Video and ask for the next one.
            m_activity.getRenderView().queueEvent(() ->
            {
                GameActivity.Jni.fyberVideoCompleted();
                GameActivity.Jni.checkForAvailableFyberVideo();
            });
        }
    }
    /**
     * Starts the SDK off the UI thread with the app id, the account id as user id, and the
     * security token.
     */
    private static class Init
            extends AsyncTask<Void, Void, Void>
    {
        private final boolean m_enableLogging;

        // Held weakly; the activity may be gone by the time the task runs.
        private final WeakReference<GameActivity> m_activity;
        private final String m_accountId;

        Init(
                String accountId,
                GameActivity activity,
                boolean enableLogging)
        {
            m_accountId = accountId;
            m_activity = new WeakReference<>(activity);
            m_enableLogging = enableLogging;
        }

        @Override
        protected Void
        doInBackground(
                Void... params)
        {
            GameActivity activity = m_activity.get();
            // If the activity has been collected before the task runs, the SDK is not started at
            // all.
            if (activity == null)
            {
                return null;
            }

            // Runtime exceptions from start are caught so a failed start ends the task quietly;
            // they are logged only when logging is on, and nothing retries the start.
            try
            {
                FyberLogger.enableLogging(m_enableLogging);

                Fyber
                        .with(GameActivity.ms_fyberAppId, activity)
                        .withUserId(m_accountId)
                        .withSecurityToken(GameActivity.ms_fyberSecurityToken)
                        .start();

                if (m_enableLogging)
                {
                    Log.d(GameActivity.ms_packageName, "Fyber started.");
                }
            }
            catch (final RuntimeException exception)
            {
                if (m_enableLogging)
                {
                    Log.d(GameActivity.ms_packageName, "Fyber exception: " + exception.getLocalizedMessage());
                }
            }

            return null;
        }
    }
}
