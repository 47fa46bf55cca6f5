/*
 * Checks the order in which decide picks a back action: a positive router index wins, then WebView
 * history, then any other path goes home.
 */
package com.fenvatec.app;

import static com.fenvatec.app.BackNavigationPolicy.Action.CONFIRM_EXIT;
import static com.fenvatec.app.BackNavigationPolicy.Action.HOME;
import static com.fenvatec.app.BackNavigationPolicy.Action.NATIVE_HISTORY;
import static com.fenvatec.app.BackNavigationPolicy.Action.WEB_HISTORY;
import static com.fenvatec.app.BackNavigationPolicy.decide;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BackNavigationPolicyTest {
    @Test
    public void checksRouterThenWebViewHistoryThenPathThenExits() {
        assertEquals(WEB_HISTORY, decide(1, true, "/shop"));
        assertEquals(NATIVE_HISTORY, decide(0, true, "/shop"));
        assertEquals(HOME, decide(0, false, "/shop"));
        // Only a null, empty or "/" path with nothing else to go back to asks to exit.
        for (String root : new String[] {null, "", "/"}) assertEquals(CONFIRM_EXIT, decide(0, false, root));
    }
}
