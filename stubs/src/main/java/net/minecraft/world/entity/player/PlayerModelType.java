// Stand-in for the game's PlayerModelType: the wide (classic) or slim arm model.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM,
    WIDE
}
