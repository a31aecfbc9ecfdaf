// Plain stand-in for Minecraft's WolfModel: the wolf model, baked from the wolf layer; draws are recorded by EntityModel.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public class WolfModel<T extends Entity> extends EntityModel<T> {
    /**
     * The root is ignored here; Minecraft's model reads the wolf's parts from it.
     */
    public WolfModel(ModelPart root) {
    }
}
