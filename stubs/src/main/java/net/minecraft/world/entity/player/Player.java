// Stand-in for the game's Player: what a player on either side is to the events and payload contexts.
package net.minecraft.world.entity.player;

import java.util.UUID;

public abstract class Player {
    public abstract UUID getUUID();
}
