/*
 * Gives each Robolectric test a fresh application with the host installed, a game server on a free
 * loopback port, and a framework instance pointed at that server's login host; the server is
 * stopped after each test.
 */
package jp.co.evrevan.framework;

import android.app.Application;

import host.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GameServer;

/** An installed app, the game server's stand-in on 127.0.0.1, and a framework created on it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected Application app;
    protected GameServer server;
    protected MobaFrameworkLib lib;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        UnityHost.install(app);
        // Port 0 lets the server pick a free port; the server decrypts with this access key, so it
        // must match the one the framework is given.
        server = new GameServer(0, UnityHost.ACCESS_KEY);
        lib = MobaFrameworkLib.createInstance(app, server.loginHost(), UnityHost.ACCESS_KEY, "",
                UnityHost.SHARED_KEY, "", UnityHost.SERVICE, UnityHost.ACCESS_GROUP, "");
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
