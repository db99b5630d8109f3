// Stand-in for the console library's org.lazywizard.console.Console: messages print to standard output; commands
// come from the mod's data/console/commands.csv (working directory).
package org.lazywizard.console;

import com.fs.starfarer.api.SettingsImpl;

import java.io.File;
import java.util.Map;

public class Console {
    public static void showMessage(String message) { System.out.println(message); }

    /**
     * Runs a console line on the campaign map: the first word names the command, the rest is its argument text.
     * Returns null when no command has that name; on BAD_SYNTAX the command's syntax is shown, and a command
     * that throws is reported as ERROR.
     */
    public static BaseCommand.CommandResult runCommand(String line) {
        String trimmed = line.trim();
        int sp = trimmed.indexOf(' ');
        String name = sp < 0 ? trimmed : trimmed.substring(0, sp);
        String args = sp < 0 ? "" : trimmed.substring(sp + 1).trim();
        try {
            for (Map<String, String> row : SettingsImpl.readCsv(new File("data/console/commands.csv"))) {
                if (!name.equalsIgnoreCase(row.get("command"))) continue;
                BaseCommand cmd = (BaseCommand) Class.forName(row.get("class").trim()).getDeclaredConstructor().newInstance();
                BaseCommand.CommandResult r = cmd.runCommand(args, BaseCommand.CommandContext.CAMPAIGN_MAP);
                if (r == BaseCommand.CommandResult.BAD_SYNTAX) showMessage("Syntax: " + row.get("syntax"));
                return r;
            }
        } catch (Exception e) {
            showMessage("Error running " + name + ": " + e);
            return BaseCommand.CommandResult.ERROR;
        }
        return null;
    }
}
