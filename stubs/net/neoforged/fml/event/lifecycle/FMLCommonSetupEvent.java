// Plain stand-in for FML's FMLCommonSetupEvent: posted on the mod bus once registries are bound.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
}
