/*
 * Checks the headers from makeAccessHeaders. X-Evrevan must be "1", and X-Evrevan-header must be
 * Base64-URL JSON whose uuid and shared_uuid fields are AES-encrypted under ACCESS_KEY, with the
 * IV in its "iv" field. The debug social id header must appear only while a positive id is set.
 */
package jp.co.evrevan.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import jp.co.evrevan.framework.util.FrameworkUtility;

import host.UnityHost;

import org.json.JSONObject;
import org.junit.Test;

public class AccessHeadersTest extends ServerTestBase {
    /**
     * Reverses one field: the field and "iv" are both Base64-URL decoded, then decrypted with the
     * raw bytes of ACCESS_KEY, whose 16 characters make an AES-128 key.
     */
    private static String decrypt(JSONObject header, String name) throws Exception {
        return new String(CryptoAES.decryptoData(FrameworkUtility.decodeBase64Url(header.getString(name)),
                UnityHost.ACCESS_KEY.getBytes(), FrameworkUtility.decodeBase64Url(header.getString("iv"))));
    }

    @Test
    public void accessHeadersCarryTheEncryptedUuids() throws Exception {
        Map<String, String> headers = lib.makeAccessHeaders();
        JSONObject header = new JSONObject(new String(FrameworkUtility.decodeBase64Url(headers.get("X-Evrevan-header"))));

        assertEquals("1", headers.get("X-Evrevan"));
        assertEquals(lib.getUUID(), decrypt(header, "uuid"));
        assertEquals(lib.getFrameworkConnection().getSharedUUID(), decrypt(header, "shared_uuid"));
        assertFalse(headers.containsKey(MobaFrameworkLib.FRAMEWORK_DEBUG_SOCIAL_ID));
    }

    @Test
    public void theDebugSocialIdIsSentOnlyWhenPositive() {
        lib.setDebugSocialId(7);
        assertEquals("7", lib.makeAccessHeaders().get(MobaFrameworkLib.FRAMEWORK_DEBUG_SOCIAL_ID));

        // Setting -1 after 7 removes the header again, so an earlier positive id does not stay in
        // the headers.
        lib.setDebugSocialId(-1);
        assertFalse(lib.makeAccessHeaders().containsKey(MobaFrameworkLib.FRAMEWORK_DEBUG_SOCIAL_ID));
    }
}
