/*
 * Wraps an asynchronous in-app billing helper in a static, single-file queue so that the game can
 * ask for product prices, start a purchase and finish a purchase without overlapping requests. The
 * public entry points wrap each request in an Operation and enqueue it; only the head of the queue
 * runs, on the UI thread, and it stays there until its helper callback calls onOperationComplete.
 * completeOperation then posts that operation's result actions to the render view and starts the
 * next one. setup must run first: operations queued earlier wait until the helper reports that
 * setup finished, and shutdown waits until the queue drains.
 */
package sts.game.iap.googleplay;

import android.content.Intent;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import sts.game.GameActivity;
import sts.game.iap.Product;
import sts.game.iap.ProductList;
import sts.game.iap.googleplay.util.IabHelper;
import sts.game.iap.googleplay.util.IabHelper.IabAsyncInProgressException;
import sts.game.iap.googleplay.util.IabResult;
import sts.game.iap.googleplay.util.Inventory;
import sts.game.iap.googleplay.util.Purchase;
import sts.game.iap.googleplay.util.SkuDetails;

/**
 * Provides the interface to the Android Billing API.  The interface is asynchronous, so the main
 * complexity in this class is handling the queuing of multiple requests and callbacks.
 */
public class GoogleplayPurchaseService
{
    /**
     * Tag passed to Log.w when UTF-8 encoding of an error message fails.
     */
    private static final String ms_packageName = "sts.game.iap.googleplay";
    /**
     * Passed to the helper's enableDebugLogging in setup.
     */
    private static final boolean ms_debugLog = false;

    /**
     * Created once by setup and cleared only by shutdown once the queue is empty; every operation
     * reads it.
     */
    private static IabHelper ms_helper;
    /**
     * Index 0 is the operation that is running or about to run; it is removed only in
     * completeOperation.
     */
    private static List<Operation> ms_operationQueue = new ArrayList<Operation>();
    private static GameActivity ms_activity;
    /**
     * Code registered with the activity; purchase flows are launched with it and RequestCallback
     * passes it back to the helper.
     */
    private static int ms_requestCode;
    /**
     * Set true when the helper is created, then replaced by the setup result, so isAvailable
     * reports true while setup is still pending.
     */
    private static boolean ms_available;
    /**
     * False until setup succeeds; while false, addOperation only queues and completeOperation
     * leaves the queue untouched.
     */
    private static boolean ms_ready;
    /**
     * Set by shutdown and cleared by setup; while true, the head operation is not run and an empty
     * queue triggers the deferred shutdown.
     */
    private static boolean ms_suspended;
    private static boolean ms_initializing;

    /**
     * May run again after shutdown; if the helper still exists, only the activity, request code
     * and suspended flag are refreshed.
     */
    public static synchronized void setup(GameActivity activity)
    {
        debugLog("setup (initialized: " + ((ms_helper != null) ? 1 : 0) + ")");

        ms_activity = activity;
        // A new callback is registered on each call, so the code used by later purchase flows is
        // the one from the latest setup.
        ms_requestCode = activity.registerRequestCallback(new RequestCallback());
        ms_suspended = false;

        if (ms_helper == null)
        {
            ms_helper = new IabHelper(ms_activity, null);
            ms_helper.enableDebugLogging(ms_debugLog);
            ms_available = true;
            // Keeps shutdown from disposing the helper while startSetup has not yet answered.
            ms_initializing = true;

            ms_helper.startSetup(new IabHelper.OnIabSetupFinishedListener()
            {
                @Override
                public void onIabSetupFinished(IabResult result)
                {
                    // Only the success flag is kept; the rest of the setup result is dropped.
                    onSetupComplete(result.isSuccess());
                }
            });
        }
    }

    /**
     * The helper is disposed only when no operation is queued and setup is not pending; otherwise
     * only the suspended flag is set, and performNextOperationInternal calls shutdown again once
     * the queue is empty.
     */
    public static synchronized void shutdown()
    {
        if (ms_operationQueue.size() == 0 && !ms_initializing)
        {
            debugLog("shutdown (queue empty)");
            if (ms_helper != null)
            {
                ms_helper.disposeWhenFinished();
                ms_helper = null;
            }
            ms_ready = false;
        }
        else
        {
            debugLog("shutdown (queue not empty)");
        }
        // Set in both branches so that no further queued operation starts after this call.
        ms_suspended = true;
    }

    public static synchronized boolean isAvailable()
    {
        return ms_available;
    }

    public static synchronized void retrieveProductPrices(Set<String> productIds)
    {
        addOperation(new RetrieveProductPricesOperation(productIds));
    }

    public static synchronized void initiatePurchase(String transactionId, String productId)
    {
        addOperation(new InitiatePurchaseOperation(transactionId, productId));
    }

    public static synchronized void completePurchase(String transactionId)
    {
        addOperation(new CompletePurchaseOperation(transactionId));
    }

    /**
     * Forwards activity results to the helper only while it exists; results that arrive after
     * disposal are dropped.
     */
    public static synchronized void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data)
    {
        if (ms_helper != null) {
            ms_helper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts work only when this operation is the sole entry. For example, with ready set and an
     * empty queue, adding a price query gives size 1 and it runs at once; a purchase added while
     * it runs gives size 2 and waits for completeOperation.
     */
    private static synchronized void addOperation(Operation operation)
    {
        ms_operationQueue.add(operation);
        if (ms_ready && ms_operationQueue.size() == 1) {
            performNextOperation();
        }
    }

    /**
     * Called once per operation through Operation.onOperationComplete, from whatever thread the
     * helper uses for its callback.
     */
    private static synchronized void completeOperation(final List<Runnable> resultActions)
    {
        debugLog("completeOperation");
        // When not ready, the head is neither removed nor followed by the next operation.
        if (ms_ready) {
            // Invoke the result action (if any) on the GL thread.
            if (resultActions != null)
            {
                // All actions of one operation go in a single queued event, so the game sees them
                // in list order.
                ms_activity.getRenderView().queueEvent(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            for (Runnable action : resultActions)
                            {
                                action.run();
                            }
                        }
                    });
            }
            // The head is removed before the next operation is scheduled, so performNextOperation
            // sees the following entry at index 0.
            ms_operationQueue.remove(0);
            performNextOperation();
        }
    }

    /**
     * Posting to the UI thread keeps operations from running inside the helper callback that
     * completed the previous one.
     */
    private static synchronized void performNextOperation()
    {
        ms_activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    performNextOperationInternal();
                }
            });
    }

    /**
     * Holds the class lock while the operation starts, so the enqueue and completion methods wait
     * until run() has returned.
     */
    private static synchronized void performNextOperationInternal()
    {
        if (ms_helper != null)
        {
            if (ms_operationQueue.size() > 0 && !ms_suspended)
            {
                Operation operation = ms_operationQueue.get(0);
                debugLog("performOperation");
                operation.run();
            }
            else if (ms_operationQueue.size() == 0 && ms_suspended)
            {
                // A shutdown deferred because the queue was busy is finished here once the last
                // operation has completed.
                shutdown();
            }
        }
    }

    /**
     * The result of the startup call from setup; on failure, ms_ready stays false and queued
     * operations are never started.
     */
    private static synchronized void onSetupComplete(boolean success)
    {
        debugLog(success ? "setup success" : "setup failure");
        ms_initializing = false;
        ms_available = success;
        ms_ready = success;
        // Needed because operations added before setup finished were only queued by addOperation.
        if (ms_available && ms_operationQueue.size() > 0)
        {
            performNextOperation();
        }
    }

    /**
     * The body is empty, so every message passed here is discarded.
     */
    private static void debugLog(String message)
    {
    }

    /**
     * One queued request; subclasses start a helper call in run() and report back through
     * onOperationComplete.
     */
    private static abstract class Operation
    {

        private boolean m_done = false;

        public abstract void run();

        /**
         * m_done makes a second call a no-op, so one operation can never remove two queue entries.
         */
        protected void onOperationComplete(List<Runnable> resultAction)
        {
            if (!m_done)
            {
                m_done = true;
                GoogleplayPurchaseService.completeOperation(resultAction);
            }
        }
    }

    /**
     * Ignores whichever code the activity passes and always hands the helper ms_requestCode, the
     * code the purchase flow was launched with.
     */
    private static class RequestCallback implements GameActivity.RequestCallback
    {
        @Override
        public void execute(int resultCode, Intent data)
        {
            GoogleplayPurchaseService.onActivityResult(
                GoogleplayPurchaseService.ms_requestCode, resultCode, data);
        }
    }

    /**
     * Fetches prices for the given product ids and, from the same inventory, reports purchases
     * that were left unconsumed, so the game can finish or undo them.
     */
    private static class RetrieveProductPricesOperation extends Operation
    {
        private Set<String> m_productIds;

        public RetrieveProductPricesOperation(Set<String> productIds)
        {
            m_productIds = productIds;
        }

        @Override
        public void run()
        {
            debugLog("RetrieveProductPrices: queryInventoryAsync begin");
            // The helper takes a List, so the set is copied; the original set is kept for the
            // lookup loop below.
            List<String> skus = new ArrayList<String>(m_productIds);
            try
            {
                ms_helper.queryInventoryAsync(true, skus, null,
                    new IabHelper.QueryInventoryFinishedListener()
                    {
                        @Override
                        public void onQueryInventoryFinished(
                            IabResult result,
                            final Inventory inventory)
                        {
                            debugLog("RetrieveProductPrices: queryInventoryAsync complete");
                            final List<Product> prices = new ArrayList<Product>();
                            // If the inventory is null, an empty ProductList is still delivered,
                            // so the game always receives a price callback.
                            if (inventory != null) {
                                for (String pid : m_productIds)
                                {
                                    SkuDetails details = inventory.getSkuDetails(pid);
                                    // Ids without details are left out, so the list may be shorter
                                    // than the requested set.
                                    if (details != null) {
                                        String price = details.getPrice();
                                        prices.add(new Product(pid, price));
                                        debugLog("  pid:" + pid + " price:" + price);
                                    }
                                }
                            }

                            // The price action is added first, so the game gets prices before any
                            // purchase or refund callbacks from this query.
                            List<Runnable> resultActions = new ArrayList<Runnable>();
                            resultActions.add(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    GameActivity.Jni.onInAppPurchaseSkusReceived(new ProductList(prices));
                                }
                            });

                            if (inventory != null) {
                                for (Purchase purchase : inventory.getAllPurchases())
                                {
                                    switch (purchase.getPurchaseState())
                                    {
                                        // Reported like a fresh purchase, using the developer
                                        // payload as the transaction id.
                                        case 0:
                                            {
                                                final String transactionId = purchase.getDeveloperPayload();
                                                final String productId = purchase.getSku();
                                                final String transactionReceipt = purchase.getOriginalJson();
                                                final String signature = purchase.getSignature();
                                                debugLog("unconsumed purchase: tid=" + transactionId + " pid=" + productId + " sig=" + signature);

                                                resultActions.add(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        GameActivity.Jni.onInAppPurchaseSuccess(transactionId, productId, transactionReceipt, signature);
                                                    }
                                                });
                                            }
                                            break;

                                        // Consumed here without telling the game; the consume
                                        // listener is empty and a helper busy error is only
                                        // logged.
                                        case 1:
                                            {
                                                String transactionId = purchase.getDeveloperPayload();
                                                debugLog("unconsumed purchase cancellation: " +  transactionId);

                                                if (ms_helper != null)
                                                {
                                                    try
                                                    {
                                                        ms_helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener()
                                                        {
                                                            @Override
                                                            public void onConsumeFinished(Purchase purchase, IabResult result)
                                                            {
                                                            }
                                                        });
                                                    }
                                                    catch (IabAsyncInProgressException e)
                                                    {
                                                        debugLog("failure due to async operation in progress: " + e.toString());
                                                    }
                                                }
                                            }
                                            break;

                                        // Uses the success callback with a prefixed id, for
                                        // example a SKU of gems arrives as REFUND:gems.
                                        case 2:
                                            {
                                                final String transactionId = purchase.getDeveloperPayload();
                                                final String productId = "REFUND:" + purchase.getSku();
                                                final String transactionReceipt = purchase.getOriginalJson();
                                                final String signature = purchase.getSignature();
                                                debugLog("unconsumed refund: tid=" + transactionId + " pid=" + purchase.getSku());

                                                // Refunds are handled as a transaction with a product id that is prefixed with "REFUND:"
                                                resultActions.add(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        GameActivity.Jni.onInAppPurchaseSuccess(transactionId, productId, transactionReceipt, signature);
                                                    }
                                                });
                                            }
                                            break;
                                    }
                                }
                            }

                            // Called once after all states are sorted, so the queue moves on even
                            // if some consume calls were refused.
                            onOperationComplete(resultActions);
                        }
                    });
            }
            catch (IabAsyncInProgressException e)
            {
                debugLog("failure due to async operation in progress: " + e.toString());
            }
        }
    }

    /**
     * Starts the store purchase flow for one product and reports success or failure to the game.
     */
    private static class InitiatePurchaseOperation extends Operation
    {
        private String m_transactionId;
        private String m_productId;

        public InitiatePurchaseOperation(String transactionId, String productId)
        {
            m_transactionId = transactionId;
            m_productId = productId;
        }

        @Override
        public void run()
        {
            debugLog("purchase begin, tid=" + m_transactionId + " pid=" + m_productId);
            try
            {
                // m_transactionId is passed as the final argument; on success the transaction id
                // is read back from the purchase payload rather than from the field.
                ms_helper.launchPurchaseFlow(ms_activity, m_productId, ms_requestCode,
                    new IabHelper.OnIabPurchaseFinishedListener()
                    {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                        {
                            List<Runnable> resultActions = new ArrayList<Runnable>();
                            if (result.isSuccess())
                            {
                                // Success is reported with receipt and signature, and the purchase
                                // is not consumed here; consumption waits for completePurchase
                                // with the same transaction id.
                                final String transactionId = purchase.getDeveloperPayload();
                                final String productId = purchase.getSku();
                                final String transactionReceipt = purchase.getOriginalJson();
                                final String signature = purchase.getSignature();
                                debugLog("purchase success, tid=" + transactionId + " pid=" + productId + " receipt=" + transactionReceipt + " sig=" + signature);
                                resultActions.add(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        GameActivity.Jni.onInAppPurchaseSuccess(transactionId, productId, transactionReceipt, signature);
                                    }
                                });
                            }
                            else
                            {
                                debugLog("purchase failure, tid=" + m_transactionId + " pid=" + m_productId + " result=" + result.getMessage());

                                // No error string is passed on when the user cancelled.
                                byte[] errorString;
                                // For example, a cancelled flow gives the game a null message,
                                // while any other failure gives the helper message as bytes.
                                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                                    errorString = null;
                                }
                                else {
                                    // Encode as UTF-8.
                                    try {
                                        errorString = result.getMessage().getBytes("UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        Log.w(ms_packageName,
                                            "Unable to convert string to utf-8 encoded bytes; falling back to default encoding: " +
                                            e.toString());
                                        // Falls back to the platform default charset so that a
                                        // byte message is still produced.
                                        errorString = result.getMessage().getBytes();
                                    }
                                }

                                // The loop variable cannot be captured by the anonymous Runnable,
                                // so a final copy is made.
                                final byte[] errorMessage = errorString;

                                resultActions.add(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Uses the requested product id, as a failed flow may have
                                        // no purchase object to read it from.
                                        GameActivity.Jni.onInAppPurchaseFailure(m_productId, errorMessage);
                                    }
                                });
                            }
                            onOperationComplete(resultActions);
                        }
                    },
                    m_transactionId);
            }
            catch (IabAsyncInProgressException e)
            {
                debugLog("failure due to async operation in progress: " + e.toString());
            }
        }
    }

    /**
     * Consumes the owned purchase whose developer payload equals the given transaction id, which
     * finishes a purchase the game has already handled.
     */
    private static class CompletePurchaseOperation extends Operation
    {
        private String m_transactionId;

        public CompletePurchaseOperation(String transactionId)
        {
            m_transactionId = transactionId;
        }

        @Override
        public void run()
        {
            try
            {
                // Only owned purchases are needed, so no product ids are passed.
                ms_helper.queryInventoryAsync(false, null, null, new IabHelper.QueryInventoryFinishedListener()
                {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                    {
                        debugLog("query inventory finished (completePurchase)");
                        if (inventory != null) {
                            for (Purchase purchase : inventory.getAllPurchases()) {
                                // Only the first match is consumed; the return below stops the
                                // loop.
                                if (purchase.getDeveloperPayload().equals(m_transactionId)) {
                                    if (ms_helper != null) {
                                        try {
                                            ms_helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener()
                                            {
                                                @Override
                                                public void onConsumeFinished(Purchase purchase, IabResult result)
                                                {
                                                    if (result.isSuccess())
                                                    {
                                                        debugLog("consume success, tid=" + m_transactionId);
                                                    }
                                                    else
                                                    {
                                                        debugLog("consume failure, tid=" + m_transactionId + " err=" + result.getMessage());
                                                    }
                                                    // Completion comes from the consume callback whether
                                                    // or not the consume succeeded, so the queue does
                                                    // not stall on a failed consume.
                                                    onOperationComplete(null);
                                                }
                                            });
                                        }
                                        catch (IabAsyncInProgressException e)
                                        {
                                            debugLog("failure due to async operation in progress: " + e.toString());
                                        }
                                    }
                                    // Skips the call below, so a matched purchase does not
                                    // complete the operation before its consume has finished.
                                    return;
                                }
                            }
                        }
                        // Reached when no purchase carries the transaction id or the inventory is
                        // null; the operation ends without consuming anything.
                        onOperationComplete(null);
                    }
                });
            }
            catch (IabAsyncInProgressException e)
            {
                debugLog("failure due to async operation in progress: " + e.toString());
            }
        }
    }
}
