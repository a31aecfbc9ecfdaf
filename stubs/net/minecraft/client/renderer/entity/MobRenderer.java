// Plain stand-in for Minecraft's MobRenderer: does what the game asks of a mob renderer (bob, texture, model colour) and draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Mob;

public abstract class MobRenderer<T extends Mob, M extends EntityModel<T>> extends EntityRenderer<T> {
    protected M model;
    protected float shadowRadius;

    public MobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public M getModel() {
        return model;
    }

    /** The animation time the model is posed at: by default the mob's age in ticks. */
    protected float getBob(T entity, float partialTick) {
        return entity.tickCount + partialTick;
    }

    /** Asks for the bob and the texture, then draws the model with its current colour (the model records it). */
    public void render(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        float bob = getBob(entity, partialTick);
        model.draw(getTextureLocation(entity), bob);
    }
}
