package com.quaneno.inapp.util;

/**
 * The outcome of a billing operation: a store response code (0 is success) or one of IabHelper's own
 * negative codes, and a message.
 */
public class IabResult
{
    private int    mResponse = 0;
    private String mMessage  = null;

    public IabResult(int response, String message)
    {
        mResponse = response;
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse()
    {
        return mResponse;
    }

    public boolean isSuccess()
    {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    public String toString()
    {
        return "IabResult: " + mMessage;
    }
}
