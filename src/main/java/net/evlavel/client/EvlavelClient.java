/*
 * Hooks the pack wolf renderer into client renderer registration. register adds a mod-bus
 * listener, and when the event fires it maps the PACK_WOLF entity type to PackWolfRenderer.
 */
package net.evlavel.client;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.evlavel.registry.EvlavelEntities;

/** Client-only renderer registration. */
public final class EvlavelClient {
    private EvlavelClient() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(EvlavelClient::onRegisterRenderers);
    }

    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(EvlavelEntities.PACK_WOLF.get(), PackWolfRenderer::new);
    }
}
