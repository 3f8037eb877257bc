/*
 * Adds, on top of the server base, a store that sells two products and a server list of gem items
 * covering both of them, one product the store lacks and one item with no product id, then creates
 * the Unity framework against that server.
 */
package jp.co.evrevan.framework.unity;

import host.UnityHost;

import jp.co.evrevan.framework.ServerTestBase;
import jp.co.evrevan.framework.payment.FWProductInfo;

import org.junit.Before;

import standin.BillingService;

/** The game server's items, the store's catalogue, and Unity's framework instance on both. */
public abstract class BillingTestBase extends ServerTestBase {
    protected BillingService billing;
    protected MobaFrameworkForUnity fw;

    @Before
    public void openStore() {
        billing = UnityHost.installBilling(app);
        billing.addProduct("gem.small", "$0.99", "Small gems", "10 gems");
        billing.addProduct("gem.large", "$4.99", "Large gems", "60 gems");
        server.addItem("gem", "1", "gem.small", "Small gems");
        server.addItem("gem", "2", "gem.large", "Large gems");
        // gem.retired is missing from the store's catalogue and item 4 has an empty product id, so
        // product-info requests report them apart from the rest.
        server.addItem("gem", "3", "gem.retired", "Old gems");
        server.addItem("gem", "4", "", "Daily gift");
        fw = MobaFrameworkForUnity.CreateInstance(app, server.loginHost(), UnityHost.ACCESS_KEY, "",
                UnityHost.SHARED_KEY, "", UnityHost.SERVICE, UnityHost.ACCESS_GROUP, "");
    }

    protected static FWProductInfo product(String productId) {
        FWProductInfo product = new FWProductInfo();
        product.productId = productId;
        return product;
    }
}
