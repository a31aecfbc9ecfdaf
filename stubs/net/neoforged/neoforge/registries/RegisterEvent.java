// Plain stand-in for NeoForge's RegisterEvent: posted on the mod bus when registries are filled; each bound DeferredRegister adds its entries.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
}
