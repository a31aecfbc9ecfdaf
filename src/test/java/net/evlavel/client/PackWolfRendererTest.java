/*
 * Builds one mod bus for the client dist and one for the dedicated server, then starts one example
 * server shared by every test in the class. The client bus yields the pack wolf renderer, which
 * renders a wet wolf and a dry wolf so that the draws recorded on its model can be read back. The
 * server bus must yield no renderers and must put the spawn egg only in the spawn egg tab.
 */
package net.evlavel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.evlavel.Evlavel;
import net.evlavel.entity.PackWolf;
import net.evlavel.example.ExampleServer;
import net.evlavel.registry.EvlavelEntities;
import net.evlavel.registry.EvlavelItems;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.FastColor;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client hook on each dist, the pack wolf renderer on dry and wet wolves, and the creative tab. */
class PackWolfRendererTest {
    @TempDir
    static Path dir;
    static IEventBus clientBus;
    static IEventBus serverBus;
    static ExampleServer example;

    /** The mod is constructed per dist before the start, which loads the config they registered. */
    @BeforeAll
    static void start() throws Exception {
        clientBus = construct(Dist.CLIENT);
        serverBus = construct(Dist.DEDICATED_SERVER);
        example = ExampleServer.start(dir);
    }

    private static IEventBus construct(Dist dist) {
        // Construction reads the dist, so it is set just around the constructor and then put back
        // to DEDICATED_SERVER. start() therefore runs loadMod on the server dist and, if that is
        // the first load, builds no renderers.
        FMLEnvironment.dist = dist;
        IEventBus bus = BusBuilder.builder().build();
        new Evlavel(bus, new ModContainer(Evlavel.MOD_ID));
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        return bus;
    }

    @AfterAll
    static void stop() throws Exception {
        // A single stop for the shared server after the last test.
        example.stop();
    }

    private static PackWolf wolfAt(BlockPos pos, boolean wet) {
        ServerLevel level = example.server().overworld();
        if (wet) {
            // A water block at the wolf's spot makes the wolf wet; the dry wolf gets no block.
            level.setBlock(pos, Blocks.WATER.defaultBlockState(), 3);
        }
        // The wolf is created and moved, but not added to the level.
        PackWolf wolf = EvlavelEntities.PACK_WOLF.get().create(level);
        wolf.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        return wolf;
    }

    @Test
    void clientRendererDarkensOnlyAWetWolfsDraw() {
        // assertInstanceOf checks the type and returns the renderer already cast.
        PackWolfRenderer renderer = assertInstanceOf(PackWolfRenderer.class,
                ExampleServer.buildRenderers(clientBus).get(EvlavelEntities.PACK_WOLF.get()));
        PackWolf wet = wolfAt(new BlockPos(5, 64, 5), true);
        PackWolf dry = wolfAt(new BlockPos(-5, 64, -5), false);
        assertEquals(ResourceLocation.fromNamespaceAndPath("evlavel", "textures/entity/pack_wolf.png"), renderer.getTextureLocation(dry));

        // An empty buffer source is enough, because the assertions read the draws recorded on the
        // model rather than any buffer.
        MultiBufferSource buffers = new MultiBufferSource() { };
        assertTrue(wet.isWet());
        // 0.5 is the partial tick, matching the getWetShade(0.5F) used for the expected colour;
        // the wet wolf renders first, so its draw is index 0.
        renderer.render(wet, 0.0F, 0.5F, new PoseStack(), buffers, 15728880);
        renderer.render(dry, 0.0F, 0.5F, new PoseStack(), buffers, 15728880);

        float shade = wet.getWetShade(0.5F);
        List<EntityModel.Draw> draws = renderer.getModel().getDraws();
        // The wet draw has the shade in all three colour channels at full alpha, which the next
        // line confirms is not plain white, -1.
        assertEquals(FastColor.ARGB32.colorFromFloat(1.0F, shade, shade, shade), draws.get(0).color());
        assertNotEquals(-1, draws.get(0).color());
        // The dry wolf draws with -1, untinted.
        assertEquals(-1, draws.get(1).color());
        assertEquals(wet.getTailAngle(), draws.get(0).bob());
        // The model's colour is back to -1 after rendering, so a wet tint does not carry over to
        // the next wolf.
        assertEquals(-1, renderer.getModel().getColor());
    }

    @Test
    void serverRegistersNoRenderer() {
        // Constructed on the server dist, the mod registers no renderer provider, so the map is
        // empty.
        assertTrue(ExampleServer.buildRenderers(serverBus).isEmpty());
    }

    @Test
    void spawnEggGoesOnlyInTheSpawnEggTab() {
        // post returns the event, whose parent entries list what the mod added to that tab.
        BuildCreativeModeTabContentsEvent eggs = serverBus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.SPAWN_EGGS));
        BuildCreativeModeTabContentsEvent combat = serverBus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.COMBAT));
        assertEquals(List.of(EvlavelItems.PACK_WOLF_SPAWN_EGG.get()), eggs.getParentEntries().stream().map(ItemStack::getItem).toList());
        assertTrue(combat.getParentEntries().isEmpty());
    }
}
