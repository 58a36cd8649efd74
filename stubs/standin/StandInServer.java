/*
 * Stand-in server that plays the host for the plug-in: it loads the plug-in that plugin.yml names into
 * a data folder, enables and disables it, dispatches commands to their executors and events to
 * @EventHandler methods, opens inventories, and keeps the online players, two worlds, a PlaceholderAPI
 * entry and an in-memory Vault economy. It is not a Minecraft server; what players see is printed.
 */
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, ServicesManager {
    private final PrintStream out;
    private final Logger logger = new Logger("Minecraft", null) {
    };
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Registration> handlers = new ArrayList<>();
    private final PlaceholderApiEntry placeholderApi = new PlaceholderApiEntry();
    private final MemoryEconomy economy = new MemoryEconomy();
    private final RegisteredServiceProvider<Economy> economyService =
            new RegisteredServiceProvider<>(Economy.class, economy, ServicePriority.Normal, () -> "Vault");
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            for (String line : strip(message).split("\n", -1)) {
                print("[console] " + line);
            }
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private File dataFolder;
    private JavaPlugin plugin;

    public StandInServer(PrintStream out) {
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String source = logger.getName().equals(record.getLoggerName()) ? "" : "[" + record.getLoggerName() + "] ";
                print("[" + record.getLevel() + "] " + source + record.getMessage());
                if (record.getThrown() != null) {
                    print("  " + record.getThrown());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        worlds.put("world", new StandInWorld("world", World.Environment.NORMAL));
        worlds.put("world_the_end", new StandInWorld("world_the_end", World.Environment.THE_END));
        Bukkit.setServer(this);
    }

    static String strip(String text) {
        return text.replaceAll("\u00A7.", "");
    }

    void print(String line) {
        out.println(strip(line));
    }

    /** Loads the plug-in that plugin.yml names, with its commands and permission defaults, and enables it. */
    public JavaPlugin load(File dataFolder) throws ReflectiveOperationException, java.io.IOException {
        Map<String, Object> yml;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(String.valueOf(yml.get("name")),
                String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        JavaPlugin loaded = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        loaded.init(this, description, dataFolder);
        // Only the command names are registered; unlike Bukkit, aliases from plugin.yml give no
        // command.
        for (Object name : ((Map<?, ?>) yml.getOrDefault("commands", Map.of())).keySet()) {
            commands.put(name.toString().toLowerCase(), new PluginCommand(name.toString(), loaded));
        }
        for (Map.Entry<?, ?> permission : ((Map<?, ?>) yml.getOrDefault("permissions", Map.of())).entrySet()) {
            Object value = ((Map<?, ?>) permission.getValue()).get("default");
            permissionDefaults.put(permission.getKey().toString(), String.valueOf(value));
        }
        this.dataFolder = dataFolder;
        this.plugin = loaded;
        loaded.onEnable();
        return loaded;
    }

    /** Disables the plug-in and drops its commands and listeners. */
    public void disable() {
        if (plugin != null) {
            plugin.onDisable();
            JavaPlugin disabled = plugin;
            handlers.removeIf(registration -> registration.plugin == disabled);
            commands.values().removeIf(command -> command.getPlugin() == disabled);
            plugin = null;
        }
    }

    /** Disables the plug-in and enables a new instance of it on the same data folder. */
    public JavaPlugin restart() throws ReflectiveOperationException, java.io.IOException {
        disable();
        return load(dataFolder);
    }

    boolean permissionDefault(String permission, boolean op) {
        // Only the spellings true, false and not op are read; Bukkit also accepts forms such as
        // notop or !op, which here fall to the default of op.
        switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase()) {
            case "true":
                return true;
            case "false":
                return false;
            case "not op":
                return !op;
            default:
                return op;
        }
    }

    public MemoryEconomy getEconomy() {
        return economy;
    }

    public PlaceholderApiEntry getPlaceholderApi() {
        return placeholderApi;
    }

    /** The player comes online in the normal world, or is found online already. */
    public StandInPlayer join(String name) {
        StandInPlayer player = players.get(name.toLowerCase());
        if (player == null) {
            // No PlayerJoinEvent is called here, unlike Bukkit, so handlers never see a player
            // come online.
            player = new StandInPlayer(this, name, new Location(worlds.get("world"), 0, 64, 0));
            players.put(name.toLowerCase(), player);
            print(name + " joined the game");
        }
        return player;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public StandInPlayer getPlayer(String name) {
        // Only the whole name matches, ignoring case; Bukkit's getPlayer also finds an online
        // player by the start of the name.
        return players.get(name.toLowerCase());
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The holder is dropped and any size is accepted, while Bukkit requires a multiple of 9
        // for a chest inventory.
        return new StandInInventory(size, title, null);
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            // The command's permission from plugin.yml is not tested first, and a false result
            // sends no usage text, as Bukkit's PluginCommand would.
            return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return service == Economy.class ? (RegisteredServiceProvider<T>) economyService : null;
    }

    @Override
    public Plugin getPlugin(String name) {
        if (name.equals(placeholderApi.getName())) {
            return placeholderApi;
        }
        return plugin != null && plugin.getName().equals(name) ? plugin : null;
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are found, unlike Bukkit, which also registers private @EventHandler
        // methods declared on the listener's class.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Registration(owner, listener, method));
            }
        }
    }

    /** Every handler whose parameter type the event is an instance of gets it; a handler's fault is logged. */
    @Override
    public void callEvent(Event event) {
        // Handlers run in registration order; unlike Bukkit, EventPriority and ignoreCancelled are
        // not honoured, so every matching handler runs even after a cancel.
        for (Registration registration : new ArrayList<>(handlers)) {
            if (registration.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    registration.method.invoke(registration.listener, event);
                } catch (InvocationTargetException e) {
                    logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                            + " to " + registration.plugin.getName(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private String outcome(Cancellable event) {
        return event.isCancelled() ? "cancelled" : "not cancelled";
    }

    /** The message goes to every online player unless a handler cancels it. */
    public void chat(StandInPlayer player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(false, player, message, new LinkedHashSet<>(players.values()));
        callEvent(event);
        if (!event.isCancelled()) {
            // The original message goes out in a fixed <name> format; a handler's changes to the
            // event's message or format are not used, unlike Bukkit.
            for (Player recipient : event.getRecipients()) {
                recipient.sendMessage("<" + player.getName() + "> " + message);
            }
        }
    }

    public void pickUpExperience(StandInPlayer player, int amount) {
        PlayerExpChangeEvent event = new PlayerExpChangeEvent(player, amount);
        callEvent(event);
        player.show("picks up " + event.getAmount() + " experience");
    }

    public void hit(StandInPlayer damager, StandInPlayer target) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, target, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0);
        callEvent(event);
        damager.show("hit on " + target.getName() + " " + outcome(event));
    }

    /** The shooter's arrow hits the target. */
    public void shoot(StandInPlayer shooter, StandInPlayer target) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(new Arrow(shooter), target, EntityDamageEvent.DamageCause.PROJECTILE, 1.0);
        callEvent(event);
        shooter.show("arrow hit on " + target.getName() + " " + outcome(event));
    }

    public void kill(StandInPlayer killer, StandInPlayer victim) {
        victim.setKiller(killer);
        die(victim, victim.getName() + " was slain by " + killer.getName());
        victim.setKiller(null);
    }

    public void die(StandInPlayer victim) {
        die(victim, victim.getName() + " died");
    }

    private void die(StandInPlayer victim, String deathMessage) {
        PlayerDeathEvent event = new PlayerDeathEvent(victim, new ArrayList<>(), 0, deathMessage);
        callEvent(event);
        // The death message is printed once to the output and sent to no player, while a server
        // broadcasts it to everyone online.
        print(event.getDeathMessage());
    }

    public void killMob(StandInPlayer killer, int droppedExp) {
        callEvent(new EntityDeathEvent(new Mob(killer), new ArrayList<>(), droppedExp));
        killer.show("killed a mob that dropped " + droppedExp + " experience");
    }

    /** A click on a raw slot of the view open on the player's screen: left, right or shift. */
    public void click(StandInPlayer player, int slot, String how) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            throw new IllegalStateException(player.getName() + " has no inventory open");
        }
        // Slot type and action are fixed whatever the slot or click, and an uncancelled click
        // moves no item, unlike a real server.
        InventoryClickEvent event = new InventoryClickEvent(view, InventoryType.SlotType.CONTAINER, slot,
                how.equals("right") ? ClickType.RIGHT : how.equals("shift") ? ClickType.SHIFT_LEFT : ClickType.LEFT, InventoryAction.PICKUP_ALL);
        callEvent(event);
        player.show("click on slot " + slot + " " + outcome(event));
    }

    public void moveTo(StandInPlayer player, String worldName, int x, int y, int z) {
        World world = worlds.get(worldName);
        if (world == null) {
            throw new IllegalArgumentException("no world " + worldName);
        }
        // No PlayerMoveEvent is called for the move, unlike Bukkit.
        player.setLocation(new Location(world, x, y, z));
        player.show("is at " + worldName + " " + x + " " + y + " " + z);
    }

    private record Registration(Plugin plugin, Listener listener, Method method) {
    }

    private static final class StandInWorld implements World {
        private final String name;
        private final Environment environment;

        StandInWorld(String name, Environment environment) {
            this.name = name;
            this.environment = environment;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Environment getEnvironment() {
            return environment;
        }
    }

    /** A mob that the player killed, where the player stands. */
    private record Arrow(Player shooter) implements Projectile {
        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }

        @Override
        public Location getLocation() {
            return shooter.getLocation();
        }

        @Override
        public World getWorld() {
            return shooter.getWorld();
        }

        @Override
        public boolean teleport(Location location) {
            return false;
        }
    }

    private static final class Mob implements LivingEntity {
        private final Player killer;

        Mob(Player killer) {
            this.killer = killer;
        }

        @Override
        public Player getKiller() {
            return killer;
        }

        @Override
        public Location getLocation() {
            return killer.getLocation();
        }

        @Override
        public World getWorld() {
            return killer.getWorld();
        }

        @Override
        public boolean teleport(Location location) {
            return false;
        }
    }
}
