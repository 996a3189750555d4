/*
 * Checks that a plain launcher start loads the server's root with the X-RB-App header and that
 * fetching that page answers 200.
 */
package com.valtenex.app;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;
import start.HostTest;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends HostTest {

    @Test
    public void launcherStartLoadsBaseUrlWithAppHeader() {
        List<String> out = Host.launch(null).report();
        assertTrue(out.toString(), out.contains("load " + Host.base() + "/ {X-RB-App=android/2}"));
        assertTrue(out.toString(), out.contains("page " + Host.base() + "/ -> 200"));
    }
}
