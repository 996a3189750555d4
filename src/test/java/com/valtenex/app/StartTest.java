package com.valtenex.app;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass
    public static void server() throws Exception {
        Host.startServer(new File("files"));
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void launcherStartLoadsBaseUrlWithAppHeader() {
        List<String> out = Host.launch(null).report();
        assertTrue(out.toString(), out.contains("load " + Host.base() + "/ {X-RB-App=android/2}"));
        assertTrue(out.toString(), out.contains("page " + Host.base() + "/ -> 200"));
    }
}
