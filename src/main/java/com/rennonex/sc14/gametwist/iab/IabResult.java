package com.rennonex.sc14.gametwist.iab;

/**
 * The result of an in-app billing operation: a response code (Google Play's, 0 for success, 7 for an item already
 * owned; or one of IabHelper's own negative codes) and a message.
 */
public class IabResult
{
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message)
    {
        mResponse = response;
        // The code is appended to the message: "Success" becomes "Success (response: 0)".
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse()
    {
        return mResponse;
    }

    /**
     * Only 0 counts; 7, item already owned, is a failure here.
     */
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
