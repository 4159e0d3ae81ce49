// Stand-in for the old Facebook Android SDK (com.facebook.android), a sign-in service that is not rebuilt here;
// not Facebook's code.
package com.facebook.android;

public class DialogError extends Throwable
{
    public DialogError(String message)
    {
        super(message);
    }
}
