package org.privinix.progressiveofficer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import launcher.Launcher;

/** The launcher's campaign, started in-process: lines go in as a user types them, what is printed comes back. */
public final class PoSession {
    private final Launcher host = new Launcher();

    private PoSession() {}

    public static PoSession start(String... lines) {
        PoSession s = new PoSession();
        s.capture(() -> { try { s.host.start(); } catch (Exception e) { throw new IllegalStateException(e); } });
        s.run(lines);
        return s;
    }

    /** Runs the lines and returns what they printed. */
    public String run(String... lines) {
        return capture(() -> { for (String line : lines) host.exec(line); });
    }

    private String capture(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try { r.run(); } finally { System.setOut(old); }
        return buf.toString(StandardCharsets.UTF_8);
    }
}
