/*
 * Checks product-info requests: the Unity call reports to the Shop object, in separate messages,
 * items with no product id, products the store doesn't know and the full item list, and keeps the
 * store's details for GetProductInfo. It also covers empty and unknown item types, and the library
 * call's need for a callback.
 */
package jp.co.evrevan.framework.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import host.UnityHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.evrevan.framework.MobaFrameworkException;
import jp.co.evrevan.framework.payment.FWBillingServiceException;
import jp.co.evrevan.framework.payment.FWProductInfo;
import jp.co.evrevan.framework.payment.ICallbackRequestProductInfo;

import org.json.JSONArray;
import org.junit.Test;

public class ProductInfoTest extends BillingTestBase {
    @Test
    public void requestProductInfoReportsTheStoresDetailsOfTheServersItems() throws Exception {
        assertTrue(fw.RequestProductInfo("gem", "Shop"));

        // Item 4 has an empty product id and gem.retired is missing from the catalogue, so each
        // lands in its own message.
        assertEquals("[\"\"]", UnityHost.awaitMessage("Shop", "onProductRequestNotId"));
        assertEquals("[\"gem.retired\"]", UnityHost.awaitMessage("Shop", "onProductRequestInvalid"));
        // All four server items are listed, not only the two the store sells.
        assertEquals(4, new JSONArray(UnityHost.awaitMessage("Shop", "onProductRequestInfo")).length());
        // The key given is the part of the product id after gem.; small finds gem.small and
        // retired finds gem.retired.
        FWProductInfo small = fw.GetProductInfo("small");
        assertEquals("gem.small", small.productId);
        assertEquals("$0.99", small.price);
        assertEquals("Small gems", small.title);
        assertEquals("10 gems", small.description);
        // A product the store doesn't know keeps an empty price.
        assertEquals("", fw.GetProductInfo("retired").price);
    }

    @Test
    public void requestProductInfoAnswersAnEmptyListForATypeWithoutItems() throws Exception {
        server.addItemType("none");
        assertTrue(fw.RequestProductInfo("none", "Shop"));
        assertEquals("[]", UnityHost.awaitMessage("Shop", "onProductRequestInfo"));

        // a type the server answers without a list
        assertTrue(fw.RequestProductInfo("unknown", "Shop"));
        assertEquals("[]", UnityHost.awaitMessage("Shop", "onProductRequestInfo"));
    }

    /** Keeps what the library answers. */
    static class Answer implements ICallbackRequestProductInfo {
        Map<String, FWProductInfo> infos;

        public void onProductRequestInfo(Map<String, FWProductInfo> infos) { this.infos = infos; }
        public void onProductRequestInvalid(ArrayList<FWProductInfo> infos) { fail(); }
        public void onProductRequestNotId(ArrayList<FWProductInfo> infos) { fail(); }
        public void onProductRequestException(MobaFrameworkException e) { fail(); }
    }

    @Test
    public void requestProductInfoNeedsACallbackAndAnswersNoItemsWithoutTheService() throws Exception {
        try {
            lib.requestProductInfo(lib.pullItemListFromServer("gem"), null);
            fail();
        } catch (FWBillingServiceException e) {
            assertEquals(3, e.getErrorCode());
        }

        Answer answer = new Answer();
        lib.requestProductInfo(new HashMap<String, FWProductInfo>(), answer);
        assertTrue(answer.infos.isEmpty());
        // An empty request answers the callback with an empty map and leaves no billing service
        // bound.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
