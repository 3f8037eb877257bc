/*
 * Checks that ApplicationInfo reports the version name and code that UnityHost.install put on the
 * package. Also checks that SetDebugLog turns debug lines on only for the exact lowercase "true".
 */
package jp.co.evrevan.applicationinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import host.UnityHost;

import jp.co.evrevan.framework.DLog;
import jp.co.evrevan.framework.unity.MobaFrameworkForUnity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VersionAndDebugLogTest {
    @Test
    public void bundleVersionIsThePackagesVersion() {
        Application app = RuntimeEnvironment.getApplication();
        UnityHost.install(app);

        assertEquals(UnityHost.VERSION_NAME, ApplicationInfo.GetBundleVersion(app));
        assertEquals(UnityHost.VERSION_CODE, ApplicationInfo.GetBundleVersionCode(app));
    }

    /**
     * Scans Robolectric's captured log for a DEBUG entry ending in msg; matching only the end lets
     * whatever comes before "] " vary.
     */
    private static boolean logged(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.DEBUG && item.msg.endsWith(msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void setDebugLogShowsDebugLinesOnlyForTrue() {
        Application app = RuntimeEnvironment.getApplication();
        UnityHost.install(app);
        DLog.init(app);
        MobaFrameworkForUnity fw = MobaFrameworkForUnity.CreateInstance(app, "http://127.0.0.1:1/login",
                UnityHost.ACCESS_KEY, "", UnityHost.SHARED_KEY, "", UnityHost.SERVICE, UnityHost.ACCESS_GROUP, "");

        fw.SetDebugLog("true");
        DLog.debug("shown");
        // "TRUE" counts as not "true", so the comparison is case-sensitive and this call turns
        // debug lines off again.
        fw.SetDebugLog("TRUE");
        DLog.debug("hidden");

        assertTrue(logged("] shown"));
        assertFalse(logged("] hidden"));
    }
}
