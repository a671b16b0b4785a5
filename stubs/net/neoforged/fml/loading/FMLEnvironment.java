/*
 * Stand-in for FML's FMLEnvironment, and for its loading of the mods: DirectAuth on a dedicated
 * server, then this mod on its own mod bus.
 */
package net.neoforged.fml.loading;

import com.marcp.directauth.DirectAuth;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import states.auth.LauncherAuth;

public class FMLEnvironment {
    public static Dist dist;

    public static void load(Dist side) {
        dist = side;
        if (side == Dist.DEDICATED_SERVER) {
            new DirectAuth();
        }
        IEventBus modBus = BusBuilder.builder().build();
        new LauncherAuth(modBus);
        modBus.post(new RegisterPayloadHandlersEvent());
    }
}
