// Plain stand-in for FML's FMLEnvironment: the physical side this process runs as (a dedicated server unless set).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }
}
