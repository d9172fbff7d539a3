/*
 * Connects Google Play in-app billing, through IabHelper, to native code. Callers register SKUs
 * with addSku, call start with the public key to set up billing and query the inventory, and then
 * buy or consume; each asynchronous result reaches native code through static native callbacks. A
 * map from SKU to Purchase is filled by purchases and inventory queries and emptied on
 * consumption, and consumeSku reads from it. A Handler schedules a new inventory query after a
 * failed one. destroy disposes the helper and sets the shared fields to null, and the listeners
 * and buy/consume return early once the helper is null.
 */
package com.quaneno.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.quaneno.inapp.util.IabHelper;
import com.quaneno.inapp.util.IabResult;
import com.quaneno.inapp.util.Inventory;
import com.quaneno.inapp.util.Purchase;
import com.quaneno.inapp.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InApp
{
    private IabHelper                                    mHelper                    = null;
    private boolean                                      mEnableLog                 = false;
    /**
     * Holds the constructor's verificationNeeded flag; verifyDeveloperPayload accepts a purchase
     * only while it is true.
     */
    private boolean                                      mIsSignatureValid          = false;
    private String                                       mPackageName 				= null;
    /**
     * Only these SKUs are queried for details and ownership.
     */
    private List<String>                                 mAdditionalSkuList         = null;
    private Context                                      mContext                   = null;
    /**
     * Keyed by SKU, so a later purchase of the same SKU replaces the stored one.
     */
    private Map<String, Purchase>                        mPurchaseMap               = null;
    private Handler                                      mHandler                   = null;

    private IabHelper.OnIabPurchaseFinishedListener      mPurchaseFinishedListener  = null;
    private IabHelper.OnConsumeFinishedListener           mConsumeFinishedListener   = null;
    private IabHelper.QueryInventoryFinishedListener     mGotInventoryListener      = null;

    // (arbitrary) request code for the purchase flow
    private static final int                             RC_REQUEST                 = 23456;

    /**
     * The message code that lets the handler recognise a scheduled inventory requery.
     */
    private static final int                             REQUERY_INVENTORY          = 34567;

    public InApp(Context context, String packageName, boolean verificationNeeded)
    {
        mContext = context;
        mPackageName = packageName;
        mIsSignatureValid = verificationNeeded;
        mAdditionalSkuList = new ArrayList<String>();
        mPurchaseMap = new HashMap<String, Purchase>();

        // A Handler built without a Looper binds to the constructing thread's looper, so the
        // constructor must run on a thread that has one, such as the UI thread.
        mHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                // A requery still pending when destroy runs is dropped here.
                if (mHelper == null) { return; }
                if(msg.what == REQUERY_INVENTORY)
                {					  
                    try
                    {
                        mHelper.queryInventoryAsync(true, mAdditionalSkuList, mGotInventoryListener);
                    }
                    catch (Exception e)
                    {
                        logMessage("QueryInventoryAsync: " + e.toString());
                    }
                }
            }
        };

        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
        {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase)
            {
                logMessage("Purchase finished: " + result + ", purchase: " + purchase);
                if (mHelper == null) { return; }
                // Stays empty when the failure happened before a Purchase existed.
                String selectedSku = "";
                if (purchase != null)
                {
                    selectedSku = purchase.getSku();
                }
                if (result.isFailure())
                {
                    logMessage("Error purchasing: " + result);
                    // cancelled is true only for the helper's user-cancelled code; every other
                    // failure reports false.
                    nativePurchaseFailed(selectedSku, result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED);
                    return;
                }
                if (!verifyDeveloperPayload(purchase))
                {
                    logMessage("Error purchasing. Authenticity verification failed.");
                    nativePurchaseFailed(selectedSku, false);
                    return;
                }
                logMessage("Purchase '" + selectedSku + "' successful.");
                // Stored so that consumeSku can find this purchase later.
                addPurchase(purchase);
                nativePurchaseFinished(selectedSku);
            }
        }; // OnIabPurchaseFinishedListener

        mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
        {
            public void onConsumeFinished(Purchase purchase, IabResult result)
            {
                logMessage("Consumption finished. Purchase: " + purchase + ", result: " + result);
                if (mHelper == null) { return; }
                if (result.isSuccess())
                {
                    logMessage("Consumption successful. Provisioning.");
                    String selectedSku = purchase.getSku();
                    // The map entry is removed before native code is told, so native code may buy
                    // the SKU again right away.
                    erasePurchase(selectedSku);
                    nativeConsumeFinished(selectedSku);
                }
                else
                {
                    logMessage("Error while consuming: " + result);
                }
            }
        }; // OnConsumeFinishedListener

        mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
        {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory)
            {
                logMessage("Query inventory finished.");
                if (mHelper == null) { return; }
                if (result.isFailure())
                {
                    logMessage("Failed to query inventory: " + result);
                    if (mHandler != null)
                    {
                        // Retries after 5000 ms, and again after every failed query, with no limit
                        // on attempts.
                        mHandler.sendEmptyMessageDelayed(REQUERY_INVENTORY, 5000);
                        logMessage("Start query inventory again in 5 seconds.");
                    }
                    return;
                }
                logMessage("Query inventory was successful.");
                // Only registered SKUs are examined. Ownership is stored even for a SKU with no
                // details, but native code gets an update only when details exist.
                for (final String skuId : mAdditionalSkuList)
                {
                    Purchase purchase = inventory.getPurchase(skuId);
                    boolean owned = (purchase != null);
                    if (purchase != null)
                    {
                        addPurchase(purchase);
                    }
                    SkuDetails skuDetails = inventory.getSkuDetails(skuId);
                    if (skuDetails == null) { continue; }
                    nativeUpdated(skuId, skuDetails.getPrice(), skuDetails.getTitle(), skuDetails.getDescription(), owned);
                }
            }
        }; // QueryInventoryFinishedListener
    }

    /**
     * SKUs must be added before start to be in the first query; later additions take effect only
     * on a requery.
     */
    public void addSku(String skuId)
    {
        mAdditionalSkuList.add(skuId);
    }

    /**
     * A second call does nothing while a helper exists, so a different key cannot replace the
     * first one.
     */
    public void start(String publicKey)
    {
        if (mHelper == null)
        {
            mHelper = new IabHelper(mContext, publicKey);
            mHelper.enableDebugLogging(mEnableLog, "(InAppHelper) " + mPackageName);
            logMessage("Starting setup.");
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
            {
                public void onIabSetupFinished(IabResult result)
                {
                    logMessage("Setup finished.");
                    // A setup failure is only logged; no inventory query or retry follows.
                    if (!result.isSuccess())
                    {
                        logMessage("Problem setting up In-app Billing: " + result);
                        return;
                    }
                    if (mHelper == null) { return; }
                    logMessage("Setup successful. Querying inventory.");
                    mHelper.queryInventoryAsync(true, mAdditionalSkuList, mGotInventoryListener);
                }
            }); // OnIabSetupFinishedListener
        }
    }

    /**
     * Also updates the helper's own logging if it already exists.
     */
    public void enableLog(boolean status)
    {
        mEnableLog = status;
        if (mHelper != null)
        {
            mHelper.enableDebugLogging(status, "(InAppHelper) " + mPackageName);
        }
    }

    /**
     * The payload is the SKU followed by device details, which verifyDeveloperPayload recomputes
     * when the purchase finishes. mContext must be an Activity because of the cast. Any exception
     * is reported as a failure that was not cancelled.
     */
    public void buySku(final String skuId, final String oldSkuId)
    {
        if (mHelper == null) { return; }
        try
        {
			String uniqId = getPayload(skuId);					
            logMessage("buySku: " + skuId);
            mHelper.launchPurchaseFlow((Activity)mContext, skuId, RC_REQUEST, mPurchaseFinishedListener, uniqId);
        }
        catch (Exception e)
        {
            logMessage("LaunchPurchaseFlow: " + e.toString());
            nativePurchaseFailed(skuId, false);
        }
    }

    /**
     * Only SKUs present in the purchase map are consumed; for any other SKU nothing happens and no
     * native callback follows.
     */
    public void consumeSku(final String skuId)
    {
        if (mHelper == null) { return; }
        try
        {
            Purchase purchase = getPurchase(skuId);
            if (purchase != null)
            {
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }			 
        }
        catch (Exception e)
        {
            logMessage("ConsumeAsync: " + e.toString());
        }
    }	  

    /**
     * After disposing the helper, it clears the listeners, handler, SKU list and purchase map.
     */
    public void destroy()
    {
        try
        {
            if (mHelper != null)
            {
                mHelper.dispose();
                mHelper = null;
            }			  
            mGotInventoryListener = null;
            mConsumeFinishedListener = null;
            mPurchaseFinishedListener = null;
            mHandler = null;
            mAdditionalSkuList = null;
            mPurchaseMap = null;
        }
        catch (Exception e)
        {
            logMessage("Dispose: " + e.toString());
        }
    }

    /**
     * Call this from the activity's onActivityResult. It returns true only when the helper handled
     * the result, which then reaches the purchase listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (mHelper == null) return false;
        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
        {
            return false;
        }
        if (resultCode != Activity.RESULT_OK)
        {
            logMessage("Purchase unsuccessful.");
        }
        return true;
    }

    private void addPurchase(Purchase purchase)
    {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    private Purchase getPurchase(String skuId)
    {
        return mPurchaseMap.get(skuId);
    }

    public void erasePurchase(String skuId)
    {
        if(mPurchaseMap.containsKey(skuId))
        {
            mPurchaseMap.remove(skuId);
        }
    }

    /**
     * Concatenates the device model, OS release, manufacturer and ANDROID_ID, so the value stays
     * the same on one device between purchase and verification.
     */
    private String getUniqId()
    {
        String androidId = Settings.Secure.getString(((Activity)mContext).getContentResolver(), Settings.Secure.ANDROID_ID);
        return Build.MODEL + Build.VERSION.RELEASE + Build.MANUFACTURER + androidId;
    }

    /**
     * For SKU "coins", the payload is "coins" followed by the getUniqId string.
     */
    private String getPayload(String skuId)
    {
        return skuId + getUniqId();
    }

    private boolean verifyDeveloperPayload(Purchase p)
    {
        if (!mIsSignatureValid)
        {
            return false;
        }
        // Accepts the purchase only when its stored payload equals the payload rebuilt now from
        // its SKU and this device's details.
        String payload = p.getDeveloperPayload();
        String uniqId = getPayload(p.getSku());
        return payload != null && payload.equals(uniqId);
    }

    private void logMessage(String str)
    {
        if (mEnableLog)
        {
            Log.i(mPackageName, "(InApp) " + str);
        }
    }	

    /**
     * Implemented in the native library; these are the only channel through which results reach
     * native code.
     */
    public static native void nativeUpdated(String skuId, String price, String title, String description, boolean owned);
    public static native void nativePurchaseFinished(String skuId);
    public static native void nativeConsumeFinished(String skuId);
    public static native void nativePurchaseFailed(String skuId, boolean cancelled);
} // InApp
