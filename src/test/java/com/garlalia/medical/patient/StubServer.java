/*
 * Launches the stub server as a separate java process once, waits for it to print READY with its
 * port, and records the process, a mobile-to-code map and the address in JVM-wide system
 * properties. A later call to start finds the address there and only points the app's server
 * settings at it. This holds even from another Robolectric sandbox whose app classes are loaded
 * anew. smsCode reads the map and command writes to the process's standard input, so start must
 * have run before either.
 */
package com.garlalia.medical.patient;

import com.garlalia.medical.patient.net.Dict;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the server stand-in (stubs/server) once per test JVM on 127.0.0.1 and points the app's server
 * setting at it. The process and its SMS codes are kept in the system properties, so that every
 * Robolectric sandbox shares one server.
 */
public final class StubServer {

    private StubServer() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized String start() {
        // This property is set only after a successful launch, so its presence means the process
        // is already running.
        String address = System.getProperty("garlalia.server.test");
        if (address == null) {
            try {
                // The classpath is the stub's compiled classes followed by the dependency list
                // read from the file that stub.classpath names, trimmed of surrounding whitespace.
                String cp = System.getProperty("stub.classes") + java.io.File.pathSeparator
                        + new String(Files.readAllBytes(Paths.get(System.getProperty("stub.classpath"))), StandardCharsets.UTF_8).trim();
                // The server's port is not fixed here; it is taken from the READY line the process
                // prints.
                Process process = new ProcessBuilder("java", "-cp", cp, "stubserver.StubServer", "0")
                        .redirectErrorStream(true).start();
                Map<String, String> codes = new ConcurrentHashMap<>();
                CountDownLatch ready = new CountDownLatch(1);
                // A one-element array lets the reader lambda hand back the port; it is written
                // before countDown, so the thread returning from await sees it.
                String[] port = new String[1];
                Thread reader = new Thread(() -> {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                        for (String line; (line = in.readLine()) != null; ) {
                            String[] words = line.trim().split(" ");
                            if (words[0].equals("READY")) {
                                port[0] = words[1];
                                ready.countDown();
                            } else if (words[0].equals("SMS") && words.length > 2) {
                                codes.put(words[1], words[2]);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                });
                // As a daemon, the reader never keeps the JVM alive after the tests end.
                reader.setDaemon(true);
                reader.start();
                // The hook ends the server process when the test JVM exits.
                Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
                // On a 30-second timeout the exception leaves the address property unset, so a
                // later call tries the launch again.
                if (!ready.await(30, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("server stand-in did not start");
                }
                address = "127.0.0.1:" + port[0];
                // These are stored as objects in the shared system Properties rather than in
                // static fields, which a new sandbox would see fresh.
                System.getProperties().put("stub.process", process);
                System.getProperties().put("stub.codes", codes);
                System.setProperty("garlalia.server.test", address);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // This runs on every call, so each sandbox's own Dict class and properties get the address
        // even when the server was launched from another sandbox.
        System.setProperty("garlalia.server", address);
        System.setProperty("garlalia.licenses", address);
        Dict.SERVER_ADDRESS = address;
        Dict.LICENSE_HOST = address;
        return address;
    }

    /** The last verification code the stand-in printed for this mobile. */
    @SuppressWarnings("unchecked")
    public static String smsCode(String mobile) {
        // Polls through Wait.until, which allows up to 20 seconds, because the code arrives
        // asynchronously from the reader thread.
        Wait.until(() -> ((Map<String, String>) System.getProperties().get("stub.codes")).containsKey(mobile));
        return ((Map<String, String>) System.getProperties().get("stub.codes")).get(mobile);
    }

    /** Sends one command line (update ..., expire ...) to the stand-in's console. */
    public static void command(String line) {
        try {
            OutputStream out = ((Process) System.getProperties().get("stub.process")).getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            // No reply is read, so the short pause gives the server time to act on the line before
            // the test continues.
            Thread.sleep(200);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String url() {
        return "http://" + start();
    }
}
