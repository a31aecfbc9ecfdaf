// Plain stand-in for Minecraft's SpawnEggItem: an item that names the entity type it spawns, and its two colours.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;

public abstract class SpawnEggItem extends Item {
    private final int backgroundColor;
    private final int highlightColor;

    protected SpawnEggItem(int backgroundColor, int highlightColor, Properties properties) {
        super(properties);
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    public abstract EntityType<?> getType(ItemStack stack);

    public int getColor(int tintIndex) {
        return tintIndex == 0 ? backgroundColor : highlightColor;
    }
}
