/*
 * Stand-in for DirectAuth's /login <password> command.
 */
package com.marcp.directauth.commands;

import com.marcp.directauth.DirectAuth;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;

public class LoginCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register("login", "password", context -> DirectAuth.getLoginManager()
            .login(context.getSource().getPlayer(), context.getArgument("password", String.class)));
    }
}
