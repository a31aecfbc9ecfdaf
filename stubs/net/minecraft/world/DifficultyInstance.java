// Plain stand-in for Minecraft's DifficultyInstance: the difficulty in force at a spot.
package net.minecraft.world;

public record DifficultyInstance(Difficulty difficulty) {
    public Difficulty getDifficulty() {
        return difficulty;
    }
}
