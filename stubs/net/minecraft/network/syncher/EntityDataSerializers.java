// Plain stand-in for Minecraft's EntityDataSerializers.
package net.minecraft.network.syncher;

/**
 * Only BOOLEAN exists here.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() {
    };

    private EntityDataSerializers() {
    }
}
