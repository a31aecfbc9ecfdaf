// Plain stand-in for Minecraft's Level: a flat world (stone below y 64, air above) whose cells can be changed, with time, light, rays and sounds.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    protected static final Logger LOGGER = LogUtils.getLogger();
    private static final int GROUND_TOP = 63;

    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType = new DimensionType();
    private final Map<BlockPos, BlockState> changed = new HashMap<>();
    private final Map<Long, Integer> columnTop = new HashMap<>();
    private final Set<BlockPos> lightSources = new HashSet<>();
    private long gameTime;
    private long dayTime;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    public RandomSource getRandom() {
        return random;
    }

    /**
     * Always false here; Minecraft answers true on a client's level.
     */
    public boolean isClientSide() {
        return false;
    }

    public Difficulty getDifficulty() {
        return Difficulty.NORMAL;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(getDifficulty());
    }

    // ---------------------------------------------------------------- time

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Night runs from time of day 13000 to 22999. */
    public boolean isDay() {
        // Only time decides here; Minecraft's sky darkening also rises with rain and thunder.
        long timeOfDay = Math.floorMod(dayTime, 24000L);
        return timeOfDay < 13000L || timeOfDay >= 23000L;
    }

    protected void advanceTime() {
        gameTime++;
        dayTime++;
    }

    // ---------------------------------------------------------------- blocks

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        // Every position counts as loaded here, unlike Minecraft.
        return true;
    }

    @Override
    public int getSeaLevel() {
        return 63;
    }

    @Override
    public int getMinBuildHeight() {
        return -64;
    }

    @Override
    public int getMaxBuildHeight() {
        return 320;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = changed.get(pos);
        if (state != null) {
            return state;
        }
        return pos.getY() <= GROUND_TOP && pos.getY() >= getMinBuildHeight() ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    /**
     * Always true here, with flags ignored; Minecraft returns false outside the build height or
     * for an unchanged state.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        changed.put(pos, state);
        columnTop.merge(column(pos.getX(), pos.getZ()), pos.getY(), Math::max);
        if (state.getLightEmission() > 0) {
            lightSources.add(pos);
        } else {
            lightSources.remove(pos);
        }
        return true;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** One above the highest block of the column that the heightmap counts. */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return topOf(x, z, type::counts) + 1;
    }

    private int topOf(int x, int z, Predicate<BlockState> counts) {
        int y = Math.max(GROUND_TOP, columnTop.getOrDefault(column(x, z), Integer.MIN_VALUE));
        for (; y >= getMinBuildHeight(); y--) {
            if (counts.test(getBlockState(new BlockPos(x, y, z)))) {
                return y;
            }
        }
        return getMinBuildHeight() - 1;
    }

    private static long column(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /** Sky light is 15 at or above the column's top solid block, else 0; block light is the strongest source less its distance. */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            // Any solid block above gives 0 here; Minecraft's sky light also spreads sideways
            // under overhangs.
            return pos.getY() > topOf(pos.getX(), pos.getZ(), BlockState::blocksMotion) ? 15 : 0;
        }
        int light = 0;
        for (BlockPos source : lightSources) {
            // Distance runs through solid blocks here; Minecraft's block light flows only around
            // them.
            int distance = Math.abs(source.getX() - pos.getX()) + Math.abs(source.getY() - pos.getY()) + Math.abs(source.getZ() - pos.getZ());
            light = Math.max(light, getBlockState(source).getLightEmission() - distance);
        }
        return light;
    }

    /** Steps along the ray; the first cell with a collision shape (or water, when fluids count) is a BLOCK hit. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 delta = context.getTo().subtract(from);
        // Samples every 0.05 blocks and ignores the block mode, so a cell corner can be skipped
        // and the hit point is the sample; Minecraft visits every crossed cell and hits the
        // shape's face.
        int steps = Math.max(1, (int) Math.ceil(delta.length() / 0.05));
        BlockPos previous = BlockPos.containing(from);
        for (int i = 1; i <= steps; i++) {
            Vec3 point = from.add(delta.scale((double) i / steps));
            BlockPos cell = BlockPos.containing(point);
            if (cell.equals(previous)) {
                continue;
            }
            BlockState state = getBlockState(cell);
            boolean hits = !state.getCollisionShape(this, cell).isEmpty()
                    || (context.fluid() == ClipContext.Fluid.ANY && !state.getFluidState().isEmpty());
            if (hits) {
                return new BlockHitResult(point, cell, false);
            }
            previous = cell;
        }
        return BlockHitResult.miss(context.getTo(), BlockPos.containing(context.getTo()));
    }

    // ---------------------------------------------------------------- sounds

    /** Nothing is heard: the sound is written to the log. */
    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        LOGGER.info("sound {} at {} {} {}", sound.getLocation(), Math.round(x), Math.round(y), Math.round(z));
    }
}
