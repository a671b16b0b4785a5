/*
 * Stand-in for brigadier's CommandContextBuilder, which is its own CommandContext.
 */
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.HashMap;

public class CommandContextBuilder<S> extends CommandContext<S> {
    private Command<S> command;

    public CommandContextBuilder(S source) {
        super(source, new HashMap<>());
    }

    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) {
        arguments.put(name, argument);
        return this;
    }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    public Command<S> getCommand() {
        return command;
    }

    public CommandContext<S> build() {
        return this;
    }
}
