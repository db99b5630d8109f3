package org.privinix.progressiveofficer;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;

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

    /** The fleet officer whose name starts with the text. */
    public static PersonAPI officer(String name) {
        for (OfficerDataAPI od : Global.getSector().getPlayerFleet().getFleetData().getOfficersCopy()) {
            if (od.getPerson().getNameString().startsWith(name)) return od.getPerson();
        }
        throw new AssertionError("no officer " + name);
    }

    /** That officer's ledger. */
    public static PoOfficerData data(String name) {
        return PoPersist.getOfficerData(officer(name).getId());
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
