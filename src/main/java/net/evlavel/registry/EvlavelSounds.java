package net.evlavel.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Sound-event registrations.
 *
 * <p>Variable-range events are used so vanilla distance attenuation applies.
 */
public final class EvlavelSounds {

    /**
     * Every sound here lives in the "evlavel" namespace, matching the id built in
     * register(String).
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "evlavel");

    /** A pack's howl heard from a distance. */
    public static final DeferredHolder<SoundEvent, SoundEvent> PACK_HOWL_DISTANT = register("pack_howl_distant");

    /** A rallying howl. */
    public static final DeferredHolder<SoundEvent, SoundEvent> PACK_HOWL_RALLY = register("pack_howl_rally");

    /** Short barks. */
    public static final DeferredHolder<SoundEvent, SoundEvent> PACK_BARK = register("pack_bark");

    /** Growls. */
    public static final DeferredHolder<SoundEvent, SoundEvent> PACK_GROWL = register("pack_growl");

    /** Snarls. */
    public static final DeferredHolder<SoundEvent, SoundEvent> PACK_SNARL = register("pack_snarl");

    /** Howl for the full moon. */
    public static final DeferredHolder<SoundEvent, SoundEvent> FULL_MOON_HOWL = register("full_moon_howl");

    /**
     * The id is namespace "evlavel" plus the given name, so "pack_bark" becomes
     * evlavel:pack_bark; each name must be unique within this register.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        return SOUNDS.register(name,
                () -> SoundEvent.createVariableRangeEvent(
                        ResourceLocation.fromNamespaceAndPath("evlavel", name)));
    }

    /**
     * Attach once to the mod event bus; the holders above stay unbound until then.
     */
    public static void register(IEventBus eventBus) {
        SOUNDS.register(eventBus);
    }

    private EvlavelSounds() {}
}
