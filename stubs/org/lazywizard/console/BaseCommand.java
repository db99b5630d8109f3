// Stand-in for the console library's org.lazywizard.console.BaseCommand: only the members the mod uses.
package org.lazywizard.console;

public interface BaseCommand {
}
