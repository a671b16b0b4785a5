/*
 * Stand-in for brigadier's CommandContext.
 */
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    final Map<String, ParsedArgument<S, ?>> arguments;

    CommandContext(S source, Map<String, ParsedArgument<S, ?>> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    public <V> V getArgument(String name, Class<V> type) {
        // Missing or mistyped arguments throw NullPointerException or ClassCastException, not
        // brigadier's IllegalArgumentException.
        return type.cast(arguments.get(name).result());
    }
}
