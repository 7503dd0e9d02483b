// Stand-in for the game's set of baked entity models: an empty holder, as the flat skin preview needs no models.
package net.minecraft.client.model.geom;

public final class EntityModelSet {
}
