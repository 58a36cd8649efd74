/* Stand-in for the server API member of the same name: only what PmClans and the stand-in host call. */
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
