// Stand-in for the game's native code, which can't be loaded here: a Robolectric shadow of AdMob's
// native callbacks that logs each one, with its arguments, under TAG.
package host;

import android.util.Log;

import com.quaneno.advertise.AdMob;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdMob.class)
public class NativeAdMob
{
    public static final String TAG = "Native";

    @Implementation
    protected static void nativeInterstitialCallback(boolean status)
    {
        Log.i(TAG, "nativeInterstitialCallback(" + status + ")");
    }

    @Implementation
    protected static void nativeVideoCallback(boolean status)
    {
        Log.i(TAG, "nativeVideoCallback(" + status + ")");
    }
}
