/* Stand-in for the server API member of the same name: only what PmClans and the stand-in host call. */
package org.bukkit.plugin;

public interface ServicesManager {
    /** The provider registered for the service, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
