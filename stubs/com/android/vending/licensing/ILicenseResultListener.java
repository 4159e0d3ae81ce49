// Stand-in for Google Play's licensing interfaces (com.android.vending.licensing), served by Google Play, a licence
// server that is not rebuilt here; not Google's code. Local binders only: the stand-in service runs in this process.
package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILicenseResultListener extends IInterface
{
    void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException;

    /**
     * No descriptor is attached, unlike an AIDL stub.
     */
    abstract class Stub extends Binder implements ILicenseResultListener
    {
        public IBinder asBinder()
        {
            return this;
        }
    }
}
