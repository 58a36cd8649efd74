/*
 * Console of the stand-in server: enables the plug-in on a data folder, then reads one action a line
 * from standard input until its end and prints what the players and the console see. See README.md.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Console {
    private final StandInServer server;

    public Console(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new java.io.PrintStream(System.out, true, StandardCharsets.UTF_8));
        server.load(new File(args.length > 0 ? args[0] : "target/server/plugins/PmClans"));
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            console.execute(line);
        }
        server.disable();
    }

    /** Runs one action; a mistake in it is answered with an error line. */
    public void execute(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        try {
            run(trimmed, trimmed.split(" +"));
        } catch (Exception e) {
            server.print("error: " + trimmed + " (" + e.getMessage() + ")");
        }
    }

    private void run(String line, String[] words) throws Exception {
        String rest = words.length > 1 ? line.substring(words[0].length()).trim() : "";
        switch (words[0]) {
            case "join":
                server.join(argument(words, 1));
                return;
            case "op":
                online(argument(words, 1)).setOp(true);
                server.print(words[1] + " is an operator");
                return;
            case "money":
                if (words.length > 2) {
                    server.getEconomy().setBalance(words[1], Double.parseDouble(words[2]));
                }
                server.print("balance of " + argument(words, 1) + ": " + server.getEconomy().getBalance(words[1]));
                return;
            case "restart":
                server.restart();
                return;
            case "console":
                server.dispatchCommand(server.getConsoleSender(), command(rest));
                return;
            default:
                break;
        }
        StandInPlayer player = online(words[0]);
        if (rest.startsWith("/")) {
            player.performCommand(command(rest));
            return;
        }
        switch (argument(words, 1)) {
            case "chat":
                server.chat(player, rest.substring("chat".length()).trim());
                break;
            case "exp":
                server.pickUpExperience(player, Integer.parseInt(argument(words, 2)));
                break;
            case "hit":
                server.hit(player, online(argument(words, 2)));
                break;
            case "shoot":
                server.shoot(player, online(argument(words, 2)));
                break;
            case "kill":
                server.kill(player, online(argument(words, 2)));
                break;
            case "killmob":
                server.killMob(player, Integer.parseInt(argument(words, 2)));
                break;
            case "die":
                server.die(player);
                break;
            case "click":
                server.click(player, Integer.parseInt(argument(words, 2)), words.length > 3 ? words[3] : "left");
                break;
            case "goto":
                server.moveTo(player, argument(words, 2), Integer.parseInt(argument(words, 3)),
                        Integer.parseInt(argument(words, 4)), Integer.parseInt(argument(words, 5)));
                break;
            case "papi":
                player.show("papi: " + server.getPlaceholderApi().setPlaceholders(player, rest.substring("papi".length()).trim()));
                break;
            default:
                throw new IllegalArgumentException("unknown action");
        }
    }

    private static String argument(String[] words, int index) {
        if (index >= words.length) {
            throw new IllegalArgumentException("missing argument " + index);
        }
        return words[index];
    }

    private static String command(String text) {
        if (!text.startsWith("/") || text.length() < 2) {
            throw new IllegalArgumentException("a command starts with /");
        }
        return text.substring(1);
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }
}
