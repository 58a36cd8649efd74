/* Stand-in for the server API member of the same name: only what PmClans and the stand-in host call. */
package org.bukkit.configuration.file;

import org.bukkit.configuration.MemorySection;

public class FileConfigurationOptions {
    public char pathSeparator() {
        return MemorySection.SEPARATOR;
    }
}
