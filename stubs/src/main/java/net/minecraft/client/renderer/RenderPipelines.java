// Stand-in for the game's RenderPipelines: how a GUI draw blends (only the textured GUI pipeline is used).
package net.minecraft.client.renderer;

public enum RenderPipelines {
    /** Textured quads blended over what is drawn by their alpha. */
    GUI_TEXTURED
}
