package com.rennonex.sc14.gametwist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.licensing.ILicensingService;
import com.android.vending.licensing.LicensingServiceStandIn;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

// Does the device's part: Google Play provides the billing and licensing stand-ins and its purchase screen, which the
// user confirms; the alarm service fires the alarms whose time has come.
public final class Device
{
    /**
     * Google Play's package: the billing and licensing intents are bound to services of this
     * package.
     */
    private static final String PACKAGE = "com.android.vending";

    public static BillingServiceStandIn provideBilling(Application application) throws Exception
    {
        String action = "com.android.vending.billing.InAppBillingService.BIND";
        ComponentName service = new ComponentName(PACKAGE, "InAppBillingService");
        // The service must be known before a filter can be added to it: addIntentFilterForService
        // throws NameNotFoundException for an unknown component.
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(application.getPackageManager()).addIntentFilterForService(service, new IntentFilter(action));

        BillingServiceStandIn store = new BillingServiceStandIn(application);
        // Robolectric hands this binder to a bindService call whose intent matches this action and
        // package.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(PACKAGE), service, store);
        return store;
    }

    public static void provideLicensing(Application application)
    {
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ILicensingService.class.getName()).setPackage(PACKAGE),
                new ComponentName(PACKAGE, "LicensingService"), new LicensingServiceStandIn());
    }

    // the user confirms the purchase screen that the last purchase opened: it returns to the activity
    public static void confirmPurchase(AndroidPlugin activity)
    {
        // Both are null when no purchase screen was started, as when the store answered cancelled;
        // the activity then gets no result.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent bought = shadowOf(activity.getApplication()).getNextStartedActivity();
        if (request != null && bought != null)
            activity.onActivityResult(request.requestCode, Activity.RESULT_OK, bought);
    }

    // Robolectric's clock does not reach the wall-clock times of RTC alarms: they fire here, by the time given
    public static void fireAlarmsDueAt(Context context, long currentTimeMillis)
    {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // An alarm due exactly at currentTimeMillis fires, one due a millisecond later does not;
        // the push test relies on both.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (alarm.getTriggerAtMs() <= currentTimeMillis)
                alarms.fireAlarm(alarm);
    }
}
