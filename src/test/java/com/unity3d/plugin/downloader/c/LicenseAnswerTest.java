/*
 * Checks two timing rules of the license answer path on Robolectric's paused main looper. An
 * answer from LicensingServer reaches the check only when the main looper runs, and only once; a
 * later answer does not reach it. Without any answer, the checker's b runs after ten seconds of
 * looper time, and an answer that comes after that is dropped. The counting subclasses record each
 * call and then pass it on to the inherited method.
 */
package com.unity3d.plugin.downloader.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LicensingServer;

@RunWith(RobolectricTestRunner.class)
public class LicenseAnswerTest {
    /** A check that counts the answers that reach it. */
    static class CountingCheck extends o {
        /**
         * The number of calls to a, which the tests treat as answers that got through.
         */
        int answers;

        @Override
        void a(PublicKey key, int responseCode, String signedData, String signature) {
            answers++;
            // Each delivered answer must run on the main looper's thread, the looper the checker's
            // Handler was built on.
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            super.a(key, responseCode, signedData, signature);
        }
    }

    /** A checker that counts the checks it failed for want of an answer. */
    static class CountingChecker extends j {
        int timeouts;

        CountingChecker(PublicKey key) {
            // A Handler on the main looper lets idle and idleFor decide when the checker's queued
            // work runs.
            super(key, new Handler(Looper.getMainLooper()));
        }

        @Override
        void b(o check) {
            timeouts++;
            super.b(check);
        }
    }

    private CountingChecker checker;
    private CountingCheck check;
    private k listener;

    @Before
    public void setUp() throws Exception {
        // a key whose private half nobody holds
        BigInteger modulus = new BigInteger(2048, new SecureRandom()).setBit(2047).setBit(0);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, BigInteger.valueOf(65537)));
        checker = new CountingChecker(key);
        check = new CountingCheck();
        // The check is put in checker.i before any answer arrives; both tests expect it to be gone
        // once the check ends, whichever way it ends.
        checker.i.add(check);
        listener = new k(checker, check);
    }

    @Test
    public void theServersAnswerEndsTheCheckOnceOnTheHandler() {
        new LicensingServer().checkLicense(1L, "jp.co.evrevan.framework.unity", listener);
        // Nothing has been delivered before the looper is idled, so the server's answer is posted
        // rather than handed over directly.
        assertEquals(0, check.answers);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, check.answers);
        assertEquals(Boolean.FALSE, check.licensed);
        assertFalse(checker.i.contains(check));

        // Eleven seconds goes past the ten-second limit; timeouts staying at 0 shows that an
        // answered check leaves no limit still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // A second, late answer through the listener must not reach a again; answers stays at 1.
        listener.a(1, "late", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, checker.timeouts);
        assertEquals(1, check.answers);
    }

    @Test
    public void withNoAnswerTheCheckFailsAfterTenSecondsAndALateAnswerIsDropped() {
        // 9999 ms is one millisecond short of the limit, and the next idleFor brings the clock to
        // exactly ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertEquals(0, checker.timeouts);
        assertNull(check.licensed);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, checker.timeouts);
        assertEquals(Boolean.FALSE, check.licensed);
        assertFalse(checker.i.contains(check));

        // A server answer that comes after the timeout never reaches the check.
        new LicensingServer().checkLicense(2L, "jp.co.evrevan.framework.unity", listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, check.answers);
    }
}
