// Stand-in for the game's native code: a Robolectric shadow of InApp's native callbacks that logs each
// one, with its arguments, under NativeAdMob.TAG.
package host;

import android.util.Log;

import com.quaneno.inapp.InApp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InApp.class)
public class NativeInApp
{
    @Implementation
    public static void nativeUpdated(String skuId, String price, String title, String description, boolean owned)
    {
        Log.i(NativeAdMob.TAG, "nativeUpdated(" + skuId + ", " + price + ", " + title + ", " + description + ", " + owned + ")");
    }

    @Implementation
    public static void nativePurchaseFinished(String skuId)
    {
        Log.i(NativeAdMob.TAG, "nativePurchaseFinished(" + skuId + ")");
    }

    @Implementation
    public static void nativeConsumeFinished(String skuId)
    {
        Log.i(NativeAdMob.TAG, "nativeConsumeFinished(" + skuId + ")");
    }

    @Implementation
    public static void nativePurchaseFailed(String skuId, boolean cancelled)
    {
        Log.i(NativeAdMob.TAG, "nativePurchaseFailed(" + skuId + ", " + cancelled + ")");
    }
}
