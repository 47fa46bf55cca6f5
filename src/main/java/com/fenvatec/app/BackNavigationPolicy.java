/*
 * Picks what a back press does, in order: router history, then WebView history, then return to the
 * root path, else confirm exit.
 */
package com.fenvatec.app;

final class BackNavigationPolicy {
    enum Action { WEB_HISTORY, NATIVE_HISTORY, HOME, CONFIRM_EXIT }

    static Action decide(int webIndex, boolean nativeHistory, String path) {
        if (webIndex > 0) return Action.WEB_HISTORY;
        if (nativeHistory) return Action.NATIVE_HISTORY;
        if (path != null && !path.isEmpty() && !"/".equals(path)) return Action.HOME;
        return Action.CONFIRM_EXIT;
    }
}
