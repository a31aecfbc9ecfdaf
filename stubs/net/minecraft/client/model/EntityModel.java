// Plain stand-in for Minecraft's EntityModel: keeps a colour to draw with and records each draw (texture, bob, colour) instead of drawing.
package net.minecraft.client.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
    /** One draw of the model: the texture, the bob and the packed ARGB colour it used. */
    public record Draw(ResourceLocation texture, float bob, int color) {
    }

    private final List<Draw> draws = new ArrayList<>();
    private int color = -1;

    protected EntityModel() {
    }

    /** The packed ARGB colour the next draws use; -1 is opaque white (undarkened). */
    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /** Draws the model with its current colour: here, records the draw. */
    public void draw(ResourceLocation texture, float bob) {
        draws.add(new Draw(texture, bob, color));
    }

    public List<Draw> getDraws() {
        return List.copyOf(draws);
    }
}
