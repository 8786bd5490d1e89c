/*
 * Checks ProtectedActionUtils.isProtectedAction under Robolectric: an action the platform declares
 * as a protected broadcast must count as protected whatever receiver class is named, while an
 * ordinary action with an ordinary class must not.
 */
package com.peldavik.aegis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtectedActionUtilsTest {

    @Test
    public void platformProtectedBroadcastIsProtectedWhateverTheClass() {
        assertTrue(ProtectedActionUtils.isProtectedAction(
                "android.intent.action.BOOT_COMPLETED", "org.example.Receiver"));
    }

    @Test
    public void ordinaryActionAndClassAreNotProtected() {
        assertFalse(ProtectedActionUtils.isProtectedAction("org.example.PING", "org.example.Receiver"));
    }
}
