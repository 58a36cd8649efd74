/* Stand-in for the server API member of the same name: only what PmClans and the stand-in host call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerExpChangeEvent extends Event {
    private final Player player;
    private int exp;

    public PlayerExpChangeEvent(Player player, int expAmount) {
        this.player = player;
        this.exp = expAmount;
    }

    public Player getPlayer() {
        return player;
    }

    public int getAmount() {
        return exp;
    }

    public void setAmount(int amount) {
        this.exp = amount;
    }
}
