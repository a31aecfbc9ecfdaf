// Plain stand-in for Minecraft's MultiBufferSource: the buffers a renderer is handed; nothing is drawn, so it offers none.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
