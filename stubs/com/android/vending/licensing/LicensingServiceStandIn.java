// Stand-in for Google Play's licensing server, which is not rebuilt here; not Google's code.
// It always refuses: every check answers "not licensed" (code 1), with the nonce and the package it was asked about in
// the signed data, and no signature. Register it as Google Play would (the example and the tests do).
package com.android.vending.licensing;

import android.os.RemoteException;

public class LicensingServiceStandIn extends ILicensingService.Stub
{
    public static final int NOT_LICENSED = 1;

    @Override
    public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException
    {
        System.out.println("LicensingServiceStandIn.checkLicense(" + nonce + ", " + packageName + "): not licensed");
        listener.verifyLicense(NOT_LICENSED, NOT_LICENSED + "|" + nonce + "|" + packageName, "");
    }
}
