/*
 * Checks how the framework is created: keys may come encrypted under the app's signing certificate
 * or plain with empty ivs, a signature of another certificate gives no instance, a config survives
 * a Parcel round trip, and the Application hands out one shared instance. Decrypting the uuid
 * carried by the access headers with the known access key proves the instance ended up with the
 * right key.
 */
package jp.co.evrevan.framework.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.Parcel;

import host.UnityHost;

import jp.co.evrevan.framework.CryptoAES;
import jp.co.evrevan.framework.MobaFrameworkException;
import jp.co.evrevan.framework.MobaFrameworkLib;
import jp.co.evrevan.framework.MobaFrameworkLibApplication;
import jp.co.evrevan.framework.util.FrameworkUtility;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameworkCreationTest.App.class)
public class FrameworkCreationTest {
    /** The app's Application, as the library's caller hands it in. */
    public static class App extends MobaFrameworkLibApplication {
        @Override
        public MobaFrameworkLib createFrameworkInstance() throws MobaFrameworkException {
            return MobaFrameworkLib.createInstance(this, "http://127.0.0.1:1/login", UnityHost.ACCESS_KEY, "",
                    UnityHost.SHARED_KEY, "", UnityHost.SERVICE, UnityHost.ACCESS_GROUP, "");
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        UnityHost.install(app);
    }

    /** The uuid that the access headers carry, decrypted with the given access key. */
    static String headerUuid(String headersJson, String accessKey) throws Exception {
        // The header is base64url JSON holding a base64url uuid ciphertext and the iv it was
        // encrypted with.
        String header = new JSONObject(headersJson).getString(MobaFrameworkLib.FRAMEWORK_HEADER_UUID);
        JSONObject json = new JSONObject(new String(FrameworkUtility.decodeBase64Url(header)));
        // Decryption with the plain access key only gives back the uuid if the framework encrypted
        // with that same key; any other key fails here or yields a different string.
        byte[] uuid = CryptoAES.decryptoData(FrameworkUtility.decodeBase64Url(json.getString("uuid")),
                accessKey.getBytes(), FrameworkUtility.decodeBase64Url(json.getString("iv")));
        return new String(uuid);
    }

    @Test
    public void createInstanceDecryptsKeysUnderTheSigningCertificate() throws Exception {
        // encryptKey gives the ciphertext at index 0 and its iv at index 1, the order
        // CreateInstance takes them in, as the plain case with an empty iv shows.
        String[] access = UnityHost.encryptKey(UnityHost.ACCESS_KEY);
        String[] shared = UnityHost.encryptKey(UnityHost.SHARED_KEY);
        MobaFrameworkForUnity fw = MobaFrameworkForUnity.CreateInstance(app, "http://127.0.0.1:1/login",
                access[0], access[1], shared[0], shared[1], UnityHost.SERVICE, UnityHost.ACCESS_GROUP, UnityHost.signature());

        assertNotNull(fw);
        assertEquals(fw.GetUUID(), headerUuid(fw.MakeHeaders(), UnityHost.ACCESS_KEY));
    }

    @Test
    public void createInstanceTakesPlainKeysWhenBothIvsAreEmpty() throws Exception {
        MobaFrameworkForUnity fw = MobaFrameworkForUnity.CreateInstance(app, "http://127.0.0.1:1/login",
                UnityHost.ACCESS_KEY, "", UnityHost.SHARED_KEY, "", UnityHost.SERVICE, UnityHost.ACCESS_GROUP, "");

        assertEquals(fw.GetUUID(), headerUuid(fw.MakeHeaders(), UnityHost.ACCESS_KEY));
    }

    @Test
    public void createInstanceGivesNothingForASignatureOfAnotherCertificate() throws Exception {
        String[] access = UnityHost.encryptKey(UnityHost.ACCESS_KEY);
        String[] shared = UnityHost.encryptKey(UnityHost.SHARED_KEY);

        // The signature passed is not the app's certificate, so the keys can't be decrypted and
        // CreateInstance is expected to answer null rather than throw.
        assertNull(MobaFrameworkForUnity.CreateInstance(app, "http://127.0.0.1:1/login", access[0], access[1],
                shared[0], shared[1], UnityHost.SERVICE, UnityHost.ACCESS_GROUP, "AAAAAAAAAAAAAAAAAAAAAAAAAAA="));
    }

    @Test
    public void aConfigPassedThroughAParcelCreatesTheSameFramework() throws Exception {
        MobaFrameworkLib lib = MobaFrameworkLib.getInstance(app);
        Parcel parcel = Parcel.obtain();
        // The parcel must be rewound to position 0 after writing, or reading the config back would
        // start past its end.
        parcel.writeParcelable(lib.getConfig(), 0);
        parcel.setDataPosition(0);

        MobaFrameworkLib rebuilt = new MobaFrameworkLib(app,
                parcel.<MobaFrameworkLib.Config>readParcelable(MobaFrameworkLib.Config.class.getClassLoader()));
        // An equal storage path and shared uuid show the rebuilt instance runs on the same
        // configuration.
        assertEquals(lib.getExternalSharedStoragePath(), rebuilt.getExternalSharedStoragePath());
        assertEquals(lib.getFrameworkConnection().getSharedUUID(), rebuilt.getFrameworkConnection().getSharedUUID());
    }

    @Test
    public void getInstanceReturnsTheAppsOneInstance() {
        MobaFrameworkLib lib = MobaFrameworkLib.getInstance(app);

        assertNotNull(lib);
        assertSame(lib, MobaFrameworkLib.getInstance(app));
    }
}
