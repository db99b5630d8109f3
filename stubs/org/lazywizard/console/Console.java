// Stand-in for the console library's org.lazywizard.console.Console: only the members the mod uses.
package org.lazywizard.console;

public class Console {
}
