// Stand-in for Brigadier's CommandDispatcher: registers command trees, parses a command line and runs it.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getError() != null) throw parse.getError();
        return parse.getCommand().run(new CommandContext<>(parse.getSource(), parse.getInput(), parse.getArguments()));
    }

    public ParseResults<S> parse(String input, S source) {
        StringReader reader = new StringReader(input);
        Attempt<S> a = parseNodes(root, reader, source, new LinkedHashMap<>(), true);
        CommandSyntaxException error = a.error;
        if (error == null && a.command == null) error = new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        return new ParseResults<>(source, input, a.arguments, a.command, error);
    }

    private record Attempt<S>(Map<String, Object> arguments, Command<S> command, CommandSyntaxException error) {}

    // Tries the children of a node in order (a literal matching the next word first) and returns the first full parse.
    private Attempt<S> parseNodes(CommandNode<S> node, StringReader original, S source, Map<String, Object> args, boolean atRoot) {
        int cursor = original.getCursor();
        String input = original.getString();
        List<CommandNode<S>> candidates = new ArrayList<>();
        // Every literal child is tried before every argument child, and argument children are
        // still tried when a literal's branch fails. Brigadier instead tries only the one literal
        // that matches the next word, when there is one, and tries argument children only
        // otherwise.
        for (CommandNode<S> child : node.getChildren()) if (child instanceof LiteralCommandNode) candidates.add(child);
        for (CommandNode<S> child : node.getChildren()) if (!(child instanceof LiteralCommandNode)) candidates.add(child);
        CommandSyntaxException best = null;
        for (CommandNode<S> child : candidates) {
            if (!child.canUse(source)) continue;
            StringReader reader = new StringReader(input);
            reader.setCursor(cursor);
            Map<String, Object> a = new LinkedHashMap<>(args);
            try {
                Object value = child.parse(reader);
                if (!(child instanceof LiteralCommandNode)) a.put(child.getName(), value);
                if (reader.canRead() && reader.peek() != ' ')
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", input, reader.getCursor());
            } catch (CommandSyntaxException e) {
                if (!(child instanceof LiteralCommandNode) && (best == null || e.getCursor() >= best.getCursor())) best = e;
                continue;
            }
            Attempt<S> attempt;
            if (reader.canRead()) {
                reader.skip();
                CommandNode<S> next = child.getRedirect() != null ? child.getRedirect() : child;
                attempt = parseNodes(next, reader, source, a, false);
            } else {
                attempt = new Attempt<>(a, child.getCommand(), child.getCommand() == null
                        ? new CommandSyntaxException("Unknown or incomplete command", input, input.length()) : null);
            }
            if (attempt.error == null) return attempt;
            if (best == null || attempt.error.getCursor() >= best.getCursor()) best = attempt.error;
        }
        if (best == null) best = new CommandSyntaxException(atRoot ? "Unknown or incomplete command" : "Incorrect argument for command", input, cursor);
        return new Attempt<>(args, null, best);
    }
}
