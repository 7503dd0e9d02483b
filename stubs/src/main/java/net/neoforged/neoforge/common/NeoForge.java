// Stand-in for NeoForge's NeoForge class: the game event bus.
package net.neoforged.neoforge.common;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import standin.host.Game;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    static {
        if (Game.client()) {
            // Only the Post event is posted, after each client tick, while NeoForge also posts Pre
            // before each tick.
            Minecraft.TICK_HOOKS.add(client -> EVENT_BUS.post(new ClientTickEvent.Post()));
        }
    }

    private NeoForge() {
    }
}
