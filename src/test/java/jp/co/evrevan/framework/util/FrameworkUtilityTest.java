/*
 * Pins that equalBytes treats two null arrays as not equal.
 */
package jp.co.evrevan.framework.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class FrameworkUtilityTest {
    @Test
    public void equalBytesIsFalseForTwoNulls() {
        assertFalse(FrameworkUtility.equalBytes(null, null));
    }
}
