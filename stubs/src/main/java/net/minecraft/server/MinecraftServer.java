// Stand-in for the game's MinecraftServer: the player list and a main loop of 20 ticks a second.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import standin.host.Game;

public class MinecraftServer {
    private static final long TICK_NANOS = 50_000_000L;

    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld = new ServerLevel(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    /**
     * Runs the task on the server thread at the start of the next tick.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void halt() {
        running = false;
    }

    /**
     * Ticks until halted; each tick runs the queued tasks, then the loader's end-of-tick event.
     * The caller's stop work runs through {@code stopping} before the server-stopped event.
     */
    public void runServer(Runnable stopping) {
        boolean neoForge = "neoforge".equals(Game.loader());
        long next = System.nanoTime();
        while (running) {
            runTasks();
            if (neoForge) {
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
            } else {
                ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
            }
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                LockSupport.parkNanos(wait);
            } else if (wait < -20 * TICK_NANOS) {
                next = System.nanoTime(); // over a second behind: skip the missed ticks
            }
        }
        runTasks();
        stopping.run();
        if (neoForge) {
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
        } else {
            ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
        }
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
