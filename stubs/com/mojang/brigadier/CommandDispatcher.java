/*
 * Stand-in for brigadier's CommandDispatcher, for a literal and one argument, as DirectAuth's.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, String> arguments = new HashMap<>();
    private final Map<String, Command<S>> commands = new HashMap<>();

    public void register(String literal, String argument, Command<S> command) {
        arguments.put(literal, argument);
        commands.put(literal, command);
    }

    public ParseResults<S> parse(String input, S source) {
        String[] words = input.split(" ", 2);
        var context = new CommandContextBuilder<>(source);
        // No argument types are parsed here: everything after the first space becomes the
        // argument's string value, where brigadier parses it with the registered ArgumentType.
        if (commands.containsKey(words[0]) && words.length == 2) {
            context.withCommand(commands.get(words[0])).withArgument(arguments.get(words[0]),
                new ParsedArgument<>(words[0].length() + 1, input.length(), words[1]));
        }
        return new ParseResults<>(context);
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        var command = parse.getContext().getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command");
        }
        return command.run(parse.getContext().build());
    }
}
