// Plain stand-in for Minecraft's Wolf: wolf attributes, coat variant, tail angle and the wet darkening.
package net.minecraft.world.entity.animal;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Wolf extends Animal {
    private static final SoundEvent AMBIENT = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("entity.wolf.ambient"));

    private Holder<WolfVariant> variant;

    protected Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
        this.variant = level.registryAccess().registryOrThrow(Registries.WOLF_VARIANT).getHolder(WolfVariants.DEFAULT).orElseThrow();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0);
    }

    protected void applyTamingSideEffects() {
    }

    public Holder<WolfVariant> getVariant() {
        return variant;
    }

    public void setVariant(Holder<WolfVariant> variant) {
        this.variant = variant;
    }

    /** The tail hangs lower as health drops. */
    public float getTailAngle() {
        // Every wolf gets this angle in this stub; Minecraft uses it only for tamed wolves and
        // gives angry or untamed ones fixed angles.
        return (0.55F - (getMaxHealth() - getHealth()) * 0.02F) * (float) Math.PI;
    }

    public boolean isWet() {
        return isInWater();
    }

    /** A wet coat is drawn at three quarters brightness. */
    public float getWetShade(float partialTick) {
        // Ignores partialTick, unlike Minecraft, which shades by the shake animation.
        return isWet() ? 0.75F : 1.0F;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return AMBIENT;
    }
}
