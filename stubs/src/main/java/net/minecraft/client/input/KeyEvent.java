// Stand-in for the game's key event: key() is the SDL scancode.
package net.minecraft.client.input;

public record KeyEvent(int key) {
}
