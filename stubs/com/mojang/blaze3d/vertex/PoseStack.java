// Plain stand-in for Mojang's PoseStack: the transform stack a renderer is handed; nothing is drawn, so it holds nothing.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public PoseStack() {
    }
}
