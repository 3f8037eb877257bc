/*
 * Checks account transfer: a keyword and password registered for the current UUID give that UUID
 * back after resetUUID, and a wrong password is refused.
 */
package jp.co.evrevan.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountTransferTest extends ServerTestBase {
    @Test
    public void aKeywordRegisteredForTheUuidGivesItBack() throws Exception {
        String uuid = lib.getUUID();
        assertTrue(lib.authnationKeywordByUUID("hero", "secret", false).isEnable);

        // resetUUID must return a new UUID; otherwise getting the old one back would prove
        // nothing.
        assertNotEquals(uuid, lib.resetUUID());
        MobaFrameworkData data = lib.authnationUUIDByKeyword("hero", "secret");
        assertTrue(data.isEnable);
        assertEquals(uuid, data.returnDataJson.getString("uuid"));

        assertFalse(lib.authnationUUIDByKeyword("hero", "wrong").isEnable);
    }
}
