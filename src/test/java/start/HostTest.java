package start;

import java.io.File;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * Base of the tests that drive the app through the host: the server stand-in starts once per run
 * (serving ./files) with the app pointed at it, and host state is put back after each test.
 */
public abstract class HostTest {
    /** The server's base URL, which is the app's base URL. */
    protected static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        base = Host.startServer(new File("files"));
    }

    @After
    public void putBackHost() {
        Host.tearDown();
    }
}
