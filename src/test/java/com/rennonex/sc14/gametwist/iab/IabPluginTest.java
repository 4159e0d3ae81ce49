/*
 * Tests IabPlugin against BillingServiceStandIn, registered by Device.provideBilling, through the
 * messages sent to "IabAndroidPlugin". Init is handed the Base64 public half of one RSA key pair.
 * sellSignedWith gives the store the matching private key, so its signatures verify; a fresh
 * pair's private key makes them fail. Device.confirmPurchase plays the user accepting the buy
 * screen.
 */
package com.rennonex.sc14.gametwist.iab;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;
import com.rennonex.sc14.gametwist.AndroidPlugin;
import com.rennonex.sc14.gametwist.AndroidPluginTestCase;
import com.rennonex.sc14.gametwist.Device;

import org.json.JSONObject;
import org.junit.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

public class IabPluginTest extends AndroidPluginTestCase
{
    private static final String UNITY = "IabAndroidPlugin";
    // the catalogue in examples/: coins (consumable), level_pack (non-consumable)
    private static final String PRODUCTS = "coins;1;level_pack;0";

    /**
     * Generated once for the class and shared by every test.
     */
    private static final KeyPair KEYS = newKeyPair();

    private static KeyPair newKeyPair()
    {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // A static initializer cannot throw a checked exception, so it is wrapped.
            throw new IllegalStateException(e);
        }
    }

    private IabPlugin iab()
    {
        return (IabPlugin) AndroidPlugin.IabPlugin;
    }

    private BillingServiceStandIn initWithStore() throws Exception
    {
        BillingServiceStandIn store = Device.provideBilling(activity.getApplication());
        iab().init(Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP), PRODUCTS);
        // Init answers two messages, getProducts and openPurchases, so after this a test's own
        // messages start at index 2.
        awaitMessages(UNITY, 2);
        return store;
    }

    @Test
    public void initAnswersTheProductsAndOpenPurchasesAndTerminateEndsIt() throws Exception
    {
        initWithStore();
        iab().terminate();
        // Titles, descriptions and prices come from the catalogue file the store reads, for the
        // two skus in PRODUCTS.
        assertEquals("[getProducts;coins;100 Coins;A bag of coins;0,99 €;0;level_pack;Level pack;Ten more levels;2,99 €;0, "
                + "openPurchases, terminate]", messages(UNITY).toString());
    }

    @Test
    public void withoutGooglePlaysBillingPaymentIsNotAvailable()
    {
        // No billing service is registered here, so both init and purchase answer
        // "error;paymentnotavailable".
        iab().init("key", PRODUCTS);
        iab().purchase("coins", "payload");
        assertEquals("[error;paymentnotavailable, error;paymentnotavailable]", messages(UNITY).toString());
    }

    @Test
    public void anUnpaidPurchaseFails() throws Exception
    {
        initWithStore();
        // Without sellSignedWith, the store answers "user cancelled", which the plugin reports as
        // "error;error".
        iab().purchase("coins", "payload");
        assertEquals("error;error", messages(UNITY).get(2));
    }

    @Test
    public void aSaleIsOwnedUntilItIsConsumed() throws Exception
    {
        // Trace: index 2 is the first purchase after confirmation, 3 the repeat purchase of the
        // still-owned coins, 4 the consume by orderId, and 5 the second consume, which finds
        // nothing owned.
        initWithStore().sellSignedWith(KEYS.getPrivate());
        iab().purchase("coins", "payload-1");
        Device.confirmPurchase(activity);
        iab().purchase("coins", "payload-2");
        iab().consumePurchases();
        List<String> sent = awaitMessages(UNITY, 5);
        iab().consumePurchases();

        // The purchase message carries the purchase JSON in Base64 after the "purchase;" prefix.
        JSONObject purchase = new JSONObject(new String(Base64.decode(sent.get(2).substring("purchase;".length()), Base64.DEFAULT)));
        assertEquals("coins", purchase.getString("productId"));
        assertEquals("payload-1", purchase.getString("developerPayload"));
        assertEquals("error;itemalreadyowned", sent.get(3));
        assertEquals("consumePurchases;coins;" + purchase.getString("orderId"), sent.get(4));
        assertEquals("error;consume", messages(UNITY).get(5));
    }

    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyFails() throws Exception
    {
        initWithStore().sellSignedWith(newKeyPair().getPrivate());
        iab().purchase("coins", "payload");
        Device.confirmPurchase(activity);
        assertEquals("error;error", messages(UNITY).get(2));
        // A size of 3 shows the failed verification sends nothing beyond the one error.
        assertEquals(3, messages(UNITY).size());
    }
}
