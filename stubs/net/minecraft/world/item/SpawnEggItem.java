// Plain stand-in for Minecraft's SpawnEggItem: an item that names the entity type it spawns, and its two colours.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;

public abstract class SpawnEggItem extends Item {
    /**
     * Colours discarded, unlike Minecraft.
     */
    protected SpawnEggItem(int backgroundColor, int highlightColor, Properties properties) {
        super(properties);
    }

    public abstract EntityType<?> getType(ItemStack stack);
}
