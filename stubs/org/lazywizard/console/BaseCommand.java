// Stand-in for the console library's org.lazywizard.console.BaseCommand: only the members the mod uses.
package org.lazywizard.console;

public interface BaseCommand {
    enum CommandContext {
        CAMPAIGN_MAP, COMBAT_CAMPAIGN, MAIN_MENU;

        public boolean isCampaignAccessible() { return this == CAMPAIGN_MAP || this == COMBAT_CAMPAIGN; }
    }

    enum CommandResult { SUCCESS, BAD_SYNTAX, WRONG_CONTEXT, ERROR }

    CommandResult runCommand(String args, CommandContext context);
}
