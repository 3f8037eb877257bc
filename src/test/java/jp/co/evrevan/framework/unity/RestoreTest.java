/*
 * Checks restoring purchases the store already owns: the Unity framework counts them, sends each
 * one to the game server, consumes only those the server does not mark non-consumable, and can
 * restore a single product.
 */
package jp.co.evrevan.framework.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import host.UnityHost;

import org.junit.Test;

public class RestoreTest extends BillingTestBase {
    @Test
    public void restorePaymentsPostsEachOwnedPurchaseAndConsumesTheConsumables() throws Exception {
        server.setNonconsumable("gem.large");
        billing.purchase("gem.small");
        billing.purchase("gem.large");

        fw.RestoreItemNum("Shop");
        // Both owned purchases count before restoring; afterwards the count is 0 even though
        // gem.large stays owned.
        assertEquals("2", UnityHost.awaitMessage("Shop", "onRestoreNum"));

        fw.RestorePayments("Shop");
        UnityHost.awaitMessage("Shop", "onRestoreFinished");
        UnityHost.awaitMessage("Shop", "onConsumeSuccess");
        assertEquals(2, server.payments.size());
        assertNull(billing.ownedToken("gem.small"));
        assertNotNull(billing.ownedToken("gem.large"));

        fw.RestoreItemNum("Shop");
        assertEquals("0", UnityHost.awaitMessage("Shop", "onRestoreNum"));
    }

    @Test
    public void restoreProductRestoresThatProductOnly() throws Exception {
        billing.purchase("gem.small");
        billing.purchase("gem.large");

        // Only gem.small is posted and consumed; gem.large stays owned and unsent.
        fw.RestoreProduct(product("gem.small"), "Shop");
        UnityHost.awaitMessage("Shop", "onRestoreFinished");
        UnityHost.awaitMessage("Shop", "onConsumeSuccess");
        assertEquals(1, server.payments.size());
        assertNull(billing.ownedToken("gem.small"));
        assertNotNull(billing.ownedToken("gem.large"));
    }
}
