/*
 * Tracks launch readiness; a retry is due when 15 seconds pass since start or last retry without
 * readiness.
 */
package com.fenvatec.app;

final class SplashLaunchState {
    static final long MAX_WAIT_MS = 15_000L;

    private boolean ready;
    private long startedAt;

    SplashLaunchState(long startedAt) { this.startedAt = startedAt; }
    void markReady() { ready = true; }
    boolean isReady() { return ready; }
    boolean needsRetry(long now) { return !ready && now - startedAt >= MAX_WAIT_MS; }
    void retry(long now) { startedAt = now; ready = false; }
}
