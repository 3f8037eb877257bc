/*
 * Checks the device uuid kept by the Unity framework: it stays the same across instances until
 * reset, comes back from an external backup when the app's private files are gone, is restored
 * when the private store no longer decrypts, and is empty without external storage.
 */
package jp.co.evrevan.framework.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.os.Environment;

import host.UnityHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUuidTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        UnityHost.install(app);
    }

    private MobaFrameworkForUnity create() {
        return MobaFrameworkForUnity.CreateInstance(app, "http://127.0.0.1:1/login", UnityHost.ACCESS_KEY, "",
                UnityHost.SHARED_KEY, "", UnityHost.SERVICE, UnityHost.ACCESS_GROUP, "");
    }

    @Test
    public void uuidStaysTheSameUntilReset() {
        MobaFrameworkForUnity fw = create();
        String uuid = fw.GetUUID();

        assertFalse(uuid.isEmpty());
        assertEquals(uuid, fw.GetUUID());
        // A second instance reads the same value, so the uuid is kept in storage rather than in
        // the instance.
        assertEquals(uuid, create().GetUUID());

        String reset = fw.ResetUUID();
        assertNotEquals(uuid, reset);
        assertEquals(reset, fw.GetUUID());
        assertEquals(reset, create().GetUUID());
    }

    @Test
    public void uuidComesBackFromTheExternalBackupWhenThePrivateStoreIsGone() {
        String uuid = create().ResetUUID();
        // Deleting every file in the private files directory leaves only the external copy to read
        // the uuid from.
        for (File f : app.getFilesDir().listFiles()) {
            f.delete();
        }

        assertEquals(uuid, create().GetUUID());
    }

    @Test
    public void aPrivateStoreThatNoLongerDecryptsIsSetAsideAndRefilledFromTheBackup() throws Exception {
        String uuid = create().ResetUUID();
        File[] stores = app.getFilesDir().listFiles();
        for (File f : stores) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write("not an encrypted store".getBytes());
            }
        }

        assertEquals(uuid, create().GetUUID());
        // Each unreadable store is kept aside next to a refilled one, so the file count doubles;
        // one store file becomes two.
        assertEquals(2 * stores.length, app.getFilesDir().listFiles().length);
    }

    @Test
    public void withoutExternalStorageThereIsNoUuid() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        assertEquals("", create().GetUUID());
    }
}
