// Stand-in for the old Facebook Android SDK (com.facebook.android), a sign-in service that is not rebuilt here;
// not Facebook's code.
package com.facebook.android;

public class FacebookError extends RuntimeException
{
    public FacebookError(String message)
    {
        super(message);
    }
}
