/*
 * startSetup binds to the billing service. After that, inventory queries and consumes run on their
 * own threads, and purchases run through an activity and handleActivityResult. flagStartAsync and
 * flagEndAsync guard one operation name; a second start throws IabAsyncInProgressException.
 * Background results are posted through a main-looper Handler and dropped once the helper is
 * disposed. disposeWhenFinished unbinds at once when idle, or defers the unbind to the end of the
 * running operation. verify checks both owned-item data and purchase data before any Purchase is
 * built.
 */
package sts.game.iap.googleplay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3). One asynchronous operation runs
 * at a time: an inventory query, a consume, or a purchase flow until its activity result arrives.
 * Listeners are called on the main thread.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The negative codes are raised by this helper itself.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Passed as the API version on every service call; setup checks in-app support for it.
     */
    private static final int ms_apiVersion = 3;
    private static final String ms_itemTypeInApp = "inapp";
    private static final String ms_itemTypeSubs = "subs";
    /**
     * The most SKUs sent to getSkuDetails in one call; querySkuDetails splits longer lists into
     * chunks of this size.
     */
    private static final int ms_maxSkusPerQuery = 20;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Carries an IabResult out of the nested query steps. queryInventoryAsync catches it and hands
     * the result to the listener.
     */
    private static class IabException extends Exception {
        final IabResult m_result;

        IabException(int response, String message) {
            super(message);
            m_result = new IabResult(response, message);
        }
    }

    private final Context m_context;
    private final String m_publicKey;
    /**
     * Built on the main looper, so runnables posted from the worker threads run on the UI thread.
     */
    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
    private boolean m_debugLog;
    private IInAppBillingService m_service;
    private ServiceConnection m_serviceConnection;
    /**
     * Set by dispose. The service connection and finishAsync's posted runnable check it, so
     * callbacks that arrive after disposal are dropped.
     */
    private boolean m_disposed;
    private boolean m_disposeAfterAsync;
    /**
     * Name of the running operation, or null when idle. It is read and written only inside
     * synchronized methods.
     */
    private String m_asyncOperation;
    /**
     * Remembered by launchPurchaseFlow so handleActivityResult can tell its own result from
     * others.
     */
    private int m_purchaseRequestCode;
    private OnIabPurchaseFinishedListener m_purchaseListener;

    /**
     * With a null key the purchases' signatures are not checked.
     */
    public IabHelper(Context context, String base64PublicKey) {
        // The application context is used for binding, unbinding and the package name, so the
        // caller's context itself is not kept.
        m_context = context.getApplicationContext();
        m_publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        m_debugLog = enable;
    }

    /**
     * Binds to the billing service and checks that it supports in-app items. Without a billing
     * service on the device the listener hears that billing is unavailable.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Bind intents for services must be explicit on current Android, hence the fixed package.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");

        // Checked first, so a device without the service reports unavailable instead of relying on
        // bindService alone.
        List<ResolveInfo> services = m_context.getPackageManager().queryIntentServices(intent, 0);
        m_serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // If the helper was disposed before the bind completed, the connection is ignored
                // and the listener is never called.
                if (m_disposed) {
                    return;
                }
                m_service = IInAppBillingService.Stub.asInterface(binder);

                int response;
                try {
                    // asInterface returns null for a null binder, and that case reports code 3,
                    // like a missing service.
                    response = (m_service == null) ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : m_service.isBillingSupported(ms_apiVersion, m_context.getPackageName(), ms_itemTypeInApp);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("setup response " + response);
                // Any nonzero response, including -1001 from a remote exception, gets the
                // unavailable message, and IabResult appends the code.
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing unavailable for in-app items."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                m_service = null;
            }
        };

        // bindService is skipped when no service resolves. On either failure the connection is
        // dropped so that dispose will not unbind it, and the listener hears code 3 before this
        // method returns.
        if (services == null || services.isEmpty() || !m_context.bindService(intent, m_serviceConnection, Context.BIND_AUTO_CREATE)) {
            m_serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Reads the owned in-app purchases and, when querySkuDetails is set, the details of those and
     * of the given SKUs, on a background thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Throws before the thread starts if another operation is running. finishAsync at the end
        // of the thread clears the flag.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    // Owned purchases are read first so their SKUs can be included in the details
                    // query.
                    queryPurchases(inventory);
                    if (querySkuDetails) {
                        List<String> skus = new ArrayList<String>();
                        for (Purchase purchase : inventory.getAllPurchases()) {
                            skus.add(purchase.getSku());
                        }
                        if (moreItemSkus != null) {
                            skus.addAll(moreItemSkus);
                        }
                        // Also runs with an empty list; querySkuDetails then makes no call.
                        querySkuDetails(ms_itemTypeInApp, skus, inventory);
                        if (moreSubsSkus != null) {
                            querySkuDetails(ms_itemTypeSubs, moreSubsSkus, inventory);
                        }
                    }
                } catch (IabException e) {
                    // On failure the listener gets the error with a null inventory, not a partly
                    // filled one.
                    result = e.m_result;
                    inventory = null;
                }
                finishAsync(result, inventory, listener, null, null);
            }
        }).start();
    }

    /**
     * Starts the store's buy screen for the SKU. The outcome comes back through
     * handleActivityResult with the same request code; the payload returns as the purchase's
     * developer payload.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) throws IabAsyncInProgressException {
        // The flag is set before the service call, so every early exit below must end it, and
        // failPurchaseFlow does.
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = m_service.getBuyIntent(ms_apiVersion, m_context.getPackageName(), sku, ms_itemTypeInApp, developerPayload);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                failPurchaseFlow(listener, response, "Unable to buy item");
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the screen starts so handleActivityResult can match the result. The
            // async flag stays set until that result arrives.
            m_purchaseRequestCode = requestCode;
            m_purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            failPurchaseFlow(listener, IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failPurchaseFlow(listener, IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
    }

    /**
     * The listener and the flag are cleared before the call, so the listener may start another
     * operation at once.
     */
    private void failPurchaseFlow(OnIabPurchaseFinishedListener listener, int response, String message) {
        m_purchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(new IabResult(response, message), null);
    }

    /**
     * Finishes the purchase flow started with this request code. Returns false for any other
     * result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one arriving with no purchase in flight, is left
        // to the caller.
        if (requestCode != m_purchaseRequestCode || m_purchaseListener == null) {
            return false;
        }

        OnIabPurchaseFinishedListener listener = m_purchaseListener;
        // Cleared before the checks, so every outcome below, even a parse failure, leaves the
        // helper idle before the listener runs.
        m_purchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // Order matters: a cancel is reported as a cancel even without data, and data must exist
        // before its extras are read. Example: RESULT_OK with null data gives -1002.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            // getResponseCode treats missing extras, or a missing RESPONSE_CODE, as success, so
            // the purchase data and signature decide the outcome.
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in purchase result.");
            } else if (!verify(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku.");
            } else {
                try {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }

        logDebug("purchase result " + result.getMessage());
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Consumes the purchase on a background thread, so it is no longer owned.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // Consumption is keyed by the purchase token, not by the SKU.
                    int response = m_service.consumePurchase(ms_apiVersion, m_context.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
                // Passing a null query listener makes finishAsync call the consume listener
                // instead.
                finishAsync(result, null, null, purchase, listener);
            }
        }).start();
    }

    /**
     * Unbinds from the billing service now, or once the running operation has finished.
     */
    public synchronized void disposeWhenFinished() {
        // While an operation runs, only the flag is set; flagEndAsync calls dispose when that
        // operation ends.
        if (m_asyncOperation != null) {
            m_disposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    private synchronized void dispose() {
        // Set first so that callbacks arriving or already posted see the helper as disposed.
        m_disposed = true;
        m_disposeAfterAsync = false;
        // With the purchase listener gone, any later purchase result makes handleActivityResult
        // return false.
        m_purchaseListener = null;
        // Null when setup failed to bind or after an earlier dispose, so unbindService runs at
        // most once per binding.
        if (m_serviceConnection != null) {
            m_context.unbindService(m_serviceConnection);
            m_serviceConnection = null;
        }
        m_service = null;
    }

    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // Synchronized with flagEndAsync and dispose, so the check and the set cannot interleave
        // across the worker and main threads.
        if (m_asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation (" + m_asyncOperation + ") is in progress.");
        }
        m_asyncOperation = operation;
    }

    private synchronized void flagEndAsync() {
        m_asyncOperation = null;
        // A dispose deferred by disposeWhenFinished happens here, on whichever thread ended the
        // operation.
        if (m_disposeAfterAsync) {
            dispose();
        }
    }

    /**
     * Ends the background operation and hands its result to the listener on the main thread,
     * unless the helper has been disposed.
     */
    private void finishAsync(final IabResult result, final Inventory inventory, final QueryInventoryFinishedListener queryListener, final Purchase purchase, final OnConsumeFinishedListener consumeListener) {
        // The flag ends on the worker thread before the post, so the listener may start a new
        // operation as soon as it runs.
        flagEndAsync();
        m_mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // This also drops the result of an operation whose end triggered a deferred
                // dispose, because flagEndAsync above already set m_disposed.
                if (m_disposed) {
                    return;
                }
                // Queries pass the query listener; consumes pass null for it and pass the consume
                // listener.
                if (queryListener != null) {
                    queryListener.onQueryInventoryFinished(result, inventory);
                } else {
                    consumeListener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    private void queryPurchases(Inventory inventory) throws IabException {
        String continuationToken = null;
        // Pages through owned purchases. Each reply may carry INAPP_CONTINUATION_TOKEN, and the
        // loop repeats until that token is null or empty.
        do {
            Bundle owned;
            try {
                owned = m_service.getPurchases(ms_apiVersion, m_context.getPackageName(), ms_itemTypeInApp, continuationToken);
            } catch (RemoteException e) {
                throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
            }

            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }

            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // A missing data list means no items on this page. A missing signature list gives each
            // item a null signature, which verify accepts only when there is no key.
            for (int i = 0; dataList != null && i < dataList.size(); ++i) {
                String signature = signatureList == null ? null : signatureList.get(i);
                // One bad signature fails the whole query instead of skipping that item.
                if (!verify(dataList.get(i), signature)) {
                    throw new IabException(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
                }
                try {
                    inventory.addPurchase(new Purchase(dataList.get(i), signature));
                } catch (JSONException e) {
                    throw new IabException(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }

            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && !continuationToken.isEmpty());
    }

    private void querySkuDetails(String itemType, List<String> skus, Inventory inventory) throws IabException {
        // For 45 SKUs, the three calls cover indices 0–19, 20–39 and 40–44.
        for (int start = 0; start < skus.size(); start += ms_maxSkusPerQuery) {
            Bundle query = new Bundle();
            // Copied because putStringArrayList takes an ArrayList, and subList is only a view.
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(start, Math.min(skus.size(), start + ms_maxSkusPerQuery))));

            Bundle details;
            try {
                details = m_service.getSkuDetails(ms_apiVersion, m_context.getPackageName(), itemType, query);
            } catch (RemoteException e) {
                throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying sku details.");
            }

            int response = getResponseCode(details);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying prices of items).");
            }

            ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
            for (int i = 0; detailsList != null && i < detailsList.size(); ++i) {
                try {
                    // Inventory keys details by SKU, so a repeated SKU keeps its last entry.
                    inventory.addSkuDetails(new SkuDetails(detailsList.get(i)));
                } catch (JSONException e) {
                    throw new IabException(IABHELPER_BAD_RESPONSE, "Failed to parse sku details.");
                }
            }
        }
    }

    /**
     * A missing RESPONSE_CODE means success; the service sends it as an Integer or a Long.
     */
    private static int getResponseCode(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        if (code instanceof Number) {
            // Covers both Integer and Long replies; for example, a Long 6 becomes 6.
            return ((Number) code).intValue();
        }
        // Any other type, such as a String, is reported as -1002.
        return IABHELPER_BAD_RESPONSE;
    }

    /**
     * Checks the SHA1withRSA signature of the purchase data against the app's public key. Always
     * true without a key.
     */
    private boolean verify(String purchaseData, String signature) {
        if (m_publicKey == null) {
            return true;
        }
        try {
            // The key is decoded and rebuilt on every call. A malformed key throws, is caught
            // below, and fails verification.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_publicKey)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signed bytes are the UTF-8 encoding of the exact purchase json string.
            verifier.update(purchaseData.getBytes("UTF-8"));
            return signature != null && verifier.verify(Base64.decode(signature));
        } catch (Exception e) {
            // Any failure, including bad Base64 in the signature, counts as not verified.
            return false;
        }
    }

    private void logDebug(String message) {
        if (m_debugLog) {
            Log.d("IabHelper", message);
        }
    }
}
