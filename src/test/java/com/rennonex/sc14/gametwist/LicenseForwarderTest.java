/*
 * Checks what LicenseForwarder sends to "LicensePluginManager" in two cases. When
 * Device.provideLicensing has bound LicensingServiceStandIn, the check ends in "not licensed".
 * When the bind is refused, it ends in an internal error.
 */
package com.rennonex.sc14.gametwist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.licensing.ILicensingService;

import org.junit.Test;

public class LicenseForwarderTest extends AndroidPluginTestCase
{
    private static final String UNITY = "LicensePluginManager";

    @Test
    public void theRefusingServerAnswersNotLicensed() throws Exception
    {
        Device.provideLicensing(activity.getApplication());
        LicenseForwarder licence = (LicenseForwarder) AndroidPlugin.LicenseForwarder;
        licence.Init("any.package");
        licence.CheckLicense("42");
        // Here "data;1;" is followed by the signed data, which is code 1, nonce 42 and the app's
        // own package (not the one given to Init), then the empty signature after the last ";".
        assertEquals("[init;1, data;1;1|42|com.rennonex.sc14.gametwist;]", awaitMessages(UNITY, 2).toString());
    }

    @Test
    public void aServiceThatCannotBeBoundIsAnInternalError()
    {
        // Makes binding to the licensing action fail, so the check cannot reach a service.
        shadowOf(activity.getApplication()).declareActionUnbindable(ILicensingService.class.getName());
        LicenseForwarder licence = (LicenseForwarder) AndroidPlugin.LicenseForwarder;
        licence.Init("any.package");
        licence.CheckLicense("42");
        assertEquals("[init;1, error;internal]", messages(UNITY).toString());
    }
}
