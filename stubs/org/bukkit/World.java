/* Stand-in for the server API member of the same name: only what PmClans and the stand-in host call. */
package org.bukkit;

public interface World {
    String getName();

    Environment getEnvironment();

    enum Environment {
        NORMAL,
        THE_END
    }
}
