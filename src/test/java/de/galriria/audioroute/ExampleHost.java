/*
 * Reads the file named by the calls property line by line and posts each message to a started
 * host. It prints each message with "> " and each script the web view then runs with "< ".
 */
package de.galriria.audioroute;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example host, not part of the plain test run: starts Capacitor's bridge with the plugin, posts
 * each line of the calls file named by -Dcalls as the web view posts it, and prints every reply and
 * routeChanged event as the web view receives it. A permission request is answered as the user's
 * "Allow".
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        BridgeHost host = BridgeHost.start();
        // Lets startup finish so that its events print before the first message.
        host.advance(500);
        for (String message : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (message.isBlank()) continue;
            System.out.println("> " + message);
            host.post(message).forEach(script -> System.out.println("< " + script));
            // Answered after the post, because the call itself only puts the request to the
            // system.
            if (message.contains("\"requestPermissions\"")) {
                host.answerPermission(true).forEach(script -> System.out.println("< " + script));
            }
        }
        // A last wait prints events that arrive after the final message.
        host.advance(500).forEach(script -> System.out.println("< " + script));
    }
}
