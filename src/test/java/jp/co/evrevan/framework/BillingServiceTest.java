/*
 * Checks binding to the billing service set up by UnityHost.installBilling. Binding completes only
 * when the main looper runs, unbinding releases the connection, and a later billing call binds
 * again by itself. Calls made before the connection completes wait for it, and each of them is
 * answered.
 */
package jp.co.evrevan.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import host.UnityHost;

import jp.co.evrevan.framework.payment.ICallbackConnection;
import jp.co.evrevan.framework.payment.ICallbackRestorePaymentNum;

import org.junit.Test;

public class BillingServiceTest extends ServerTestBase {
    /** Counts the connections it is told of. */
    static class Connection implements ICallbackConnection {
        int connected;

        public void onServiceConnected() { connected++; }
        public void onServiceDisconnected() {}
    }

    @Test
    public void aBoundServiceIsReleasedByUnbindAndBoundAgainByTheNextCall() throws Exception {
        UnityHost.installBilling(app);
        Connection connection = new Connection();
        lib.bindGoogleService(connection);
        // The bind has not completed before the looper runs, so canBillingGooglePlay is still
        // false.
        assertFalse(lib.canBillingGooglePlay());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, connection.connected);
        assertTrue(lib.canBillingGooglePlay());

        lib.unbindGoogleService(null);
        shadowOf(Looper.getMainLooper()).idle();
        // After the unbind and an idle, no bound connection is left.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        RestoreNum restoreNum = new RestoreNum();
        lib.restoreItemNum(restoreNum);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, restoreNum.rest);
        // restoreItemNum binds again by itself: after it, exactly one connection exists and the
        // call has been answered with 0.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    /** Keeps the count it is answered. */
    static class RestoreNum implements ICallbackRestorePaymentNum {
        /**
         * -1 means no answer yet; the tests expect 0.
         */
        int rest = -1;

        public void onRestoreNum(int rest) { this.rest = rest; }
        /**
         * Any exception fails the test at once.
         */
        public void onException(MobaFrameworkException e) { fail(); }
    }

    @Test
    public void twoCallsMadeBeforeTheServiceConnectsBothAnswer() throws Exception {
        UnityHost.installBilling(app);
        RestoreNum first = new RestoreNum();
        RestoreNum second = new RestoreNum();
        lib.restoreItemNum(first);
        // Both calls are made before any idle, while the service is not yet connected.
        lib.restoreItemNum(second);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, first.rest);
        assertEquals(0, second.rest);
    }
}
