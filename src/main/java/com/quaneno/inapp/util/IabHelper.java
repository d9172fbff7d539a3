/*
 * Binds the store's billing service, turns its Bundle answers into IabResult codes, Purchase and
 * SkuDetails objects, and checks each purchase's signature before passing it on. The calls must
 * come in order: construct, startSetup, and only after its listener reports success
 * queryInventoryAsync, launchPurchaseFlow or consumeAsync, because all three go through service(),
 * which throws while mService is null. mService is written only by the connection callbacks and
 * dispose. mRequestCode and mPurchaseListener link launchPurchaseFlow to the Activity's later
 * handleActivityResult call, and dispose clears all of this state.
 */
package com.quaneno.inapp.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing (v3) through the store's billing service. Purchases are checked against
 * the app's public key (base64 X.509 RSA, SHA1withRSA over the purchase data). The *Async calls
 * return at once and report to their listener on the main thread.
 */
public class IabHelper
{
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // IabHelper's own result codes.
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private Context mContext = null;
    private String mSignatureBase64 = null;
    private Handler mHandler = null;
    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";
    private ServiceConnection mServiceConn = null;
    private IInAppBillingService mService = null;
    private int mRequestCode = 0;
    /**
     * Set when a buy screen is started, and cleared when its result is handled, when starting
     * fails, or on dispose. handleActivityResult claims a result only while it is set, so only one
     * flow is tracked at a time.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener = null;

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey)
    {
        mContext = context;
        mSignatureBase64 = base64PublicKey;
        // Bound to the main looper whatever thread builds the helper, so the work that
        // queryInventoryAsync and consumeAsync post, and their listener calls, run in a later turn
        // of the main loop.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void enableDebugLogging(boolean enable, String tag)
    {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    // A missing store or a null binder ends setup with a failure result.
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        mServiceConn = new ServiceConnection()
        {
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    result = new IabResult(mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                        : mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP), "Setup finished.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during setup.");
                }
                // Clearing mService on any failure keeps service() throwing, so no later call runs
                // against a service that refused billing.
                if (result.isFailure()) {
                    mService = null;
                }
                logDebug(result.toString());
                listener.onIabSetupFinished(result);
            }

            public void onServiceDisconnected(ComponentName name)
            {
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When nothing answers the intent, the listener hears code 3 at once, inside startSetup.
        // The connection is dropped so that dispose does not try to unbind it.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service."));
        }
    }

    public void dispose()
    {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    // Owned purchases whose signatures check out and, if asked, the details of the given SKUs.
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
    {
        // service() runs now, in the caller's thread, so a helper that is not set up throws here
        // instead of reporting to the listener. The captured service is then used even if dispose
        // runs before the posted work.
        final IInAppBillingService service = service();
        mHandler.post(new Runnable()
        {
            public void run()
            {
                Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryInventory(service, inventory, querySkuDetails ? moreSkus : null);
                } catch (RemoteException | JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
                }
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    /**
     * Fills the given inventory in two steps, owned purchases and then SKU details, and returns
     * the first non-zero store code it meets. JSON errors in either step propagate to
     * queryInventoryAsync, which reports -1002.
     */
    private IabResult queryInventory(IInAppBillingService service, Inventory inventory, List<String> skus) throws RemoteException, JSONException
    {
        Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        if (owned.getInt(RESPONSE_CODE) != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(owned.getInt(RESPONSE_CODE), "Error querying owned items.");
        }
        ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // Data and signature lists are paired by index. A purchase whose signature fails is left
        // out quietly and the query still succeeds: two owned items, one with a bad signature,
        // give one purchase and result 0.
        for (int i = 0; i < dataList.size(); i++) {
            if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                inventory.addPurchase(new Purchase(dataList.get(i)));
            }
        }
        if (skus != null && !skus.isEmpty()) {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
            Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            // Returning early here keeps the purchases already added, and the listener still
            // receives them.
            if (details.getInt(RESPONSE_CODE) != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(details.getInt(RESPONSE_CODE), "Error querying SKU details.");
            }
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed.");
    }

    /**
     * service() is called outside the try, and IllegalStateException is not a caught type, so
     * calling before setup succeeds throws to the caller rather than reaching the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
    {
        try {
            Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the screen starts, because its result comes back through
            // handleActivityResult, which needs both values to recognise it.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException | RemoteException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Purchase flow not started: " + e), null);
        }
    }

    // Takes the store's answer to the purchase flow; false for another request code.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The request code tells this flow's result from others, and a null listener means no flow
        // is pending, as after a handled result, a failed start or dispose.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so each flow is answered once, and a new
        // launchPurchaseFlow started from inside the listener keeps its own listener.
        mPurchaseListener = null;
        Intent answer = (data == null) ? new Intent() : data;
        // A null Intent is read as empty, so a missing RESPONSE_CODE counts as 0 and the outcome
        // rests on resultCode and the two extras.
        int response = answer.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = answer.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = answer.getStringExtra("INAPP_DATA_SIGNATURE");
        Purchase purchase = null;
        // Kept when no branch below replaces it: an OK answer lacking data or signature, a
        // resultCode other than OK or CANCELED with response 0, or purchase JSON that fails to
        // parse.
        IabResult result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data.");
        // Cancellation is checked first, so it wins over the store's code: RESULT_CANCELED with
        // response 1 gives -1005, not 1.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (resultCode == Activity.RESULT_OK && purchaseData != null && signature != null) {
            try {
                // Parsed before the signature check, so a purchase that fails verification still
                // reaches the listener alongside -1003. On a JSON error it stays null.
                purchase = new Purchase(purchaseData);
                result = verifyPurchase(purchaseData, signature)
                    ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.")
                    : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } catch (JSONException e) {
                // The result stays "Bad purchase data."
            }
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        final IInAppBillingService service = service();
        mHandler.post(new Runnable()
        {
            public void run()
            {
                IabResult result;
                try {
                    // The store's consumePurchase code becomes the response unchanged, so an
                    // answer of 8 gives a failure.
                    result = new IabResult(service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken()), "Consumed.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    // The connected billing service; the calls that need it throw until setup has succeeded.
    private IInAppBillingService service()
    {
        if (mService == null) {
            throw new IllegalStateException("IabHelper is not set up.");
        }
        return mService;
    }

    /**
     * The key is decoded and parsed again on every call. A key or signature that is not valid
     * base64 makes Base64.decode throw IllegalArgumentException, which is logged and gives false
     * like any security error, so callers only ever see true or false.
     */
    private boolean verifyPurchase(String purchaseData, String signature)
    {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logDebug("Purchase signature check failed: " + e);
            return false;
        }
    }

    private void logDebug(String msg)
    {
        if (mDebugLog) {
            Log.d(mDebugTag, msg);
        }
    }
}
