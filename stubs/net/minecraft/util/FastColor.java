// Plain stand-in for Minecraft's FastColor: packs colour channels into an int.
package net.minecraft.util;

public final class FastColor {
    private FastColor() {
    }

    public static final class ARGB32 {
        private ARGB32() {
        }

        /** Packs channels in 0..1 into 0xAARRGGBB, each channel scaled to 0..255. */
        public static int colorFromFloat(float alpha, float red, float green, float blue) {
            return channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue);
        }

        private static int channel(float value) {
            return (int) Math.floor(value * 255.0F);
        }
    }
}
