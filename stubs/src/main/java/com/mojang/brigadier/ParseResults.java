// Stand-in for Brigadier's ParseResults: a parsed command line - the command reached, its arguments, or the error.
package com.mojang.brigadier;

import java.util.Map;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class ParseResults<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;
    private final Command<S> command;
    private final CommandSyntaxException error;

    ParseResults(S source, String input, Map<String, Object> arguments, Command<S> command, CommandSyntaxException error) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.command = command;
        this.error = error;
    }

    public S getSource() { return source; }
    public String getInput() { return input; }
    public Map<String, Object> getArguments() { return arguments; }
    public Command<S> getCommand() { return command; }
    /** The parse error, or null when the line parsed (stand-in side). */
    public CommandSyntaxException getError() { return error; }
}
