/*
 * Runs the host session as a single JUnit test so that Robolectric's runner sets up the Android
 * environment first. main runs only the run method through JUnitCore and exits with 0 or 1
 * according to its result. run reads the options and starts the server on the files directory. It
 * then launches the host and reads commands from standard input until end of input or "quit",
 * echoing each command followed by the lines that Host returns for it.
 */
package start;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webfeatures.FeatureSupport;

/**
 * The start command: runs the app in Robolectric the way Android does (launcher intent to
 * MainActivity, against the server stand-in on 127.0.0.1), then takes host actions from standard
 * input, one per line, and prints what the app did after each. Options: {@code --files DIR} (what
 * the server serves under /files/, default ./files), {@code --no-webview-features} (the WebView
 * lacks WEB_MESSAGE_LISTENER and DOCUMENT_START_SCRIPT).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static String[] args = new String[0];
    static final PrintStream out = System.out;

    public static void main(String[] argv) {
        args = argv;
        // The run below happens in Robolectric's class loader, where this class's statics are new.
        System.setProperty("start.args", String.join("\n", argv));
        // Any failure inside run, such as an exception from startServer or launch, sets the exit
        // code to 1.
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        result.getFailures().forEach(f -> f.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Throwable {
        File files = new File("files");
        String given = System.getProperty("start.args", "");
        // Undoes main's join. With no arguments the property is empty and args keeps its empty
        // default; splitting "" would instead give one empty argument.
        if (!given.isEmpty()) args = given.split("\n");
        for (int i = 0; i < args.length; i++) {
            // The next argument is consumed as the directory, so the loop skips it. If --files is
            // given twice, the last one wins.
            if (args[i].equals("--files")) files = new File(args[++i]);
            if (args[i].equals("--no-webview-features")) {
                // Done before the server starts and the app launches, so the app sees a WebView
                // without these features from its first check.
                FeatureSupport.supported.remove("WEB_MESSAGE_LISTENER");
                FeatureSupport.supported.remove("DOCUMENT_START_SCRIPT");
            }
        }
        out.println("server " + Host.startServer(files) + " serving " + files.getAbsolutePath());
        Host host = Host.launch(null);
        out.println("> start");
        host.report().forEach(out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // readLine gives null at end of input, which ends the session just as "quit" does. Blank
        // lines are skipped without an echo.
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            out.println("> " + line);
            List<String> lines;
            try {
                lines = host.act(line);
            } catch (Throwable t) {
                out.println("failed: " + t);
                continue;
            }
            lines.forEach(out::println);
            // Flushing after each action makes its output appear before the next input line is
            // read.
            out.flush();
        }
    }
}
