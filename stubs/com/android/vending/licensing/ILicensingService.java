// Stand-in for Google Play's licensing interfaces (com.android.vending.licensing), served by Google Play, a licence
// server that is not rebuilt here; not Google's code. Local binders only: the stand-in service runs in this process.
package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILicensingService extends IInterface
{
    void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException;

    abstract class Stub extends Binder implements ILicensingService
    {
        private static final String DESCRIPTOR = "com.android.vending.licensing.ILicensingService";

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Remote binders give null here; an AIDL stub returns a proxy.
         */
        public static ILicensingService asInterface(IBinder binder)
        {
            return binder == null ? null : (ILicensingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder()
        {
            return this;
        }
    }
}
