// Stand-in for Google Mobile Ads' AdRequest (an ad service, not reached here).
package com.google.android.gms.ads;

public class AdRequest
{
    /** The error code of a request refused as invalid, such as one for an empty ad unit id. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public static class Builder
    {
        public Builder addTestDevice(String deviceId)
        {
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
