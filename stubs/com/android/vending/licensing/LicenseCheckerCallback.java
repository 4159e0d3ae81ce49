// Stand-in for Google Play's licensing interfaces (com.android.vending.licensing), served by Google Play, a licence
// server that is not rebuilt here; not Google's code. Local binders only: the stand-in service runs in this process.
package com.android.vending.licensing;

public interface LicenseCheckerCallback
{
    // the errors a licence check can report; none is raised by the calls this project makes
    enum ApplicationErrorCode
    {
    }

    void licenseUpdate(boolean licensed);

    void applicationError(ApplicationErrorCode errorCode);
}
