/*
 * Draws the pack wolf with the vanilla wolf model and its own texture. The tail follows the wolf's
 * tail angle, and the whole model is tinted darker while it is wet.
 */
package net.evlavel.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.WolfModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.evlavel.entity.PackWolf;

/** Renders the pack wolf with the vanilla wolf model, darkened while wet. */
@OnlyIn(Dist.CLIENT)
public class PackWolfRenderer extends MobRenderer<PackWolf, WolfModel<PackWolf>> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("evlavel", "textures/entity/pack_wolf.png");

    public PackWolfRenderer(EntityRendererProvider.Context context) {
        // The model is baked from the vanilla wolf layer; 0.5f is the shadow radius.
        super(context, new WolfModel<>(context.bakeLayer(ModelLayers.WOLF)), 0.5f);
    }

    @Override
    protected float getBob(PackWolf wolf, float partialTick) {
        // The value returned here reaches the model's setupAnim as its age argument, which the
        // wolf model uses for the tail rotation.
        return wolf.getTailAngle();
    }

    @Override
    public void render(PackWolf wolf, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (wolf.isWet()) {
            float shade = wolf.getWetShade(partialTick);
            // The same shade goes into red, green and blue with full alpha, giving a grey tint.
            // For example, a shade of 0.75 scales every colour channel to three quarters.
            model.setColor(FastColor.ARGB32.colorFromFloat(1.0f, shade, shade, shade));
        }
        super.render(wolf, yaw, partialTick, poseStack, buffer, packedLight);
        if (wolf.isWet()) {
            // -1 is opaque white, which removes the tint, because this one model instance draws
            // every pack wolf.
            model.setColor(-1);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(PackWolf wolf) {
        return TEXTURE;
    }
}
