/*
 * Checks SplashLaunchState's retry clock: needsRetry turns true 15 s after the start time or the
 * last retry, and stays false after markReady.
 */
package com.fenvatec.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SplashLaunchStateTest {
    @Test
    public void asksForRetryAfter15SecondsUntilReady() {
        SplashLaunchState state = new SplashLaunchState(1_000);
        assertFalse(state.needsRetry(15_999));
        assertTrue(state.needsRetry(16_000));
        state.retry(20_000);
        // 20,000 + 15,000 = 35,000.
        assertFalse(state.needsRetry(34_999));
        assertTrue(state.needsRetry(35_000));
        state.markReady();
        assertFalse(state.needsRetry(100_000));
    }
}
