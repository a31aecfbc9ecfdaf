// Plain stand-in for Minecraft's DamageSource: what dealt the damage, and through which entity.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String type;
    @Nullable
    private final Entity entity;

    public DamageSource(String type, @Nullable Entity entity) {
        this.type = type;
        this.entity = entity;
    }

    /**
     * Minecraft returns a DamageType here.
     */
    public String type() {
        return type;
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }
}
