// Stand-in for the Play Store's billing service (v3): the caller's catalog, purchases signed with a key
// pair of its own. A purchase answers unpaid (response 1) unless a test's own call sets it to pay; a
// paid one is owned until consumed. Offline, inventory calls answer response 2.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStore extends IInAppBillingService.Stub
{
    private final KeyPair mKeys;
    private final Map<String, String> mCatalog = new LinkedHashMap<>(); // SKU -> details
    private final Map<String, String> mOwned = new LinkedHashMap<>();   // token -> purchase data
    private boolean mPaying = false;
    private boolean mOnline = true;
    private int mPurchases = 0;
    private String mPending = null;

    // The catalog: SKU, price, title, description, for each product in turn.
    public PlayStore(String... catalog) throws GeneralSecurityException
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        mKeys = generator.generateKeyPair();
        for (int i = 0; i + 3 < catalog.length; i += 4) {
            mCatalog.put(catalog[i], new JSONObject(Map.of("productId", catalog[i], "type", "inapp",
                "price", catalog[i + 1], "title", catalog[i + 2], "description", catalog[i + 3])).toString());
        }
    }

    public String getPublicKey()
    {
        return Base64.encodeToString(mKeys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public void setPaying(boolean paying)
    {
        mPaying = paying;
    }

    public void setOnline(boolean online)
    {
        mOnline = online;
    }

    public void install()
    {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            intent, new ComponentName("com.android.vending", "InAppBillingService"), this);
    }

    // The purchase screen's answer to the last buy intent.
    public void answerPurchase(Activity activity)
    {
        Intent data = new Intent().putExtra("RESPONSE_CODE", mPaying ? 0 : 1);
        if (mPaying) {
            mOwned.put("token-" + mPurchases, mPending);
            data.putExtra("INAPP_PURCHASE_DATA", mPending).putExtra("INAPP_DATA_SIGNATURE", sign(mPending));
        }
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        shadowOf(activity).callOnActivityResult(requestCode, mPaying ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /**
     * Always 0 here, whatever the version or type, whereas the Play billing service answers a
     * non-zero code for an unsupported version or type.
     */
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<>(skusBundle.getStringArrayList("ITEM_ID_LIST"));
        details.retainAll(mCatalog.keySet());
        details.replaceAll(mCatalog::get);
        Bundle answer = answer(mOnline ? 0 : 2);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /**
     * Always answers 0 with a fresh token here, even for a SKU already owned, which the Play
     * billing service refuses with response 7.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        mPending = new JSONObject(Map.of("productId", sku, "purchaseToken", "token-" + ++mPurchases,
            "developerPayload", developerPayload)).toString();
        Bundle answer = answer(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
            new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /**
     * Returns every owned purchase in one answer and ignores the continuation token, whereas the
     * Play billing service may page its list through INAPP_CONTINUATION_TOKEN.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        ArrayList<String> signatures = new ArrayList<>(mOwned.values());
        signatures.replaceAll(this::sign);
        Bundle answer = answer(mOnline ? 0 : 2);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mOwned.values()));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return mOwned.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
    }

    private static Bundle answer(int responseCode)
    {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }

    private String sign(String data)
    {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(mKeys.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
