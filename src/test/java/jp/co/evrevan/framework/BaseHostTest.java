/*
 * Checks how the base host is fetched from the login host: a plain success through the Unity
 * wrapper, a version the server refuses, an empty login host, and the login host used as the base
 * host. MobaFrameworkLib reports failures as MobaFrameworkException, while
 * MobaFrameworkForUnity.SetupBaseHostpath reports the same refusal as false.
 */
package jp.co.evrevan.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import host.UnityHost;

import jp.co.evrevan.framework.unity.MobaFrameworkForUnity;

import org.junit.Test;

public class BaseHostTest extends ServerTestBase {
    @Test
    public void setupBaseHostpathFetchesTheBaseHostFromTheLoginHost() {
        MobaFrameworkForUnity fw = MobaFrameworkForUnity.CreateInstance(app, server.loginHost(), UnityHost.ACCESS_KEY, "",
                UnityHost.SHARED_KEY, "", UnityHost.SERVICE, UnityHost.ACCESS_GROUP, "");

        assertTrue(fw.SetupBaseHostpath());
        assertEquals(server.baseHost(), fw.GetBaseHostpath());
    }

    @Test
    public void aRefusedVersionFailsWithTheServersErrorAndSetupReturnsFalse() throws Exception {
        // no version was set, so the package's versionName is the one sent
        server.refuseVersion(UnityHost.VERSION_NAME, 3, "bad version");
        try {
            lib.setupBaseHostPath();
            fail();
        } catch (MobaFrameworkException e) {
            assertEquals(1, e.getErrorCode());
            // The message joins the server's code and text with a colon, so code 3 and "bad
            // version" give "3:bad version", while getErrorCode is 1 here.
            assertEquals("3:bad version", e.getMessage());
        }
        MobaFrameworkForUnity fw = MobaFrameworkForUnity.CreateInstance(app, server.loginHost(), UnityHost.ACCESS_KEY, "",
                UnityHost.SHARED_KEY, "", UnityHost.SERVICE, UnityHost.ACCESS_GROUP, "");
        // The same refusal reaches the Unity wrapper as a false return, not as an exception.
        assertFalse(fw.SetupBaseHostpath());

        // After setAppVersion("2.0"), that version is sent in place of the package's versionName,
        // so the server no longer refuses it.
        lib.setAppVersion("2.0");
        assertTrue(lib.setupBaseHostPath());
    }

    @Test
    public void withNoLoginHostSetupFailsWithCode2() throws Exception {
        // An empty login host makes setup fail with code 2, not the code 1 of a refused version.
        MobaFrameworkLib noLogin = MobaFrameworkLib.createInstance(app, "", UnityHost.ACCESS_KEY, "",
                UnityHost.SHARED_KEY, "", UnityHost.SERVICE, UnityHost.ACCESS_GROUP, "");
        try {
            noLogin.setupBaseHostPath();
            fail();
        } catch (MobaFrameworkException e) {
            assertEquals(2, e.getErrorCode());
        }
    }

    @Test
    public void theLoginHostCanStandInForTheBaseHost() {
        assertTrue(lib.setupBaseHostPathFromLoginHost());
        assertEquals(server.loginHost(), lib.getBaseHostPath());
    }
}
