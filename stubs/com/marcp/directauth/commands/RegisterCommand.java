/*
 * Stand-in for DirectAuth's /register <password> command.
 */
package com.marcp.directauth.commands;

import com.marcp.directauth.DirectAuth;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;

public class RegisterCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register("register", "password", context -> DirectAuth.getLoginManager()
            .register(context.getSource().getPlayer(), context.getArgument("password", String.class)));
    }
}
