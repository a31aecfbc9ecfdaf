// Plain stand-in for Brigadier's CommandDispatcher: parses and runs the typed words; written from the mod's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Parses the typed words down the registered tree and runs the command they reach. Unlike
 * Brigadier, which tries only the literal child that matches a word, this dispatcher falls through
 * to the argument children when a literal path fails. Where Brigadier throws a generic
 * unknown-command or unknown-argument error after several children fail, this dispatcher throws
 * the furthest error.
 */
public class CommandDispatcher<S> {
    private static final Message UNKNOWN_COMMAND = () -> "Unknown command";
    private static final Message INCOMPLETE_COMMAND = () -> "Incomplete command";
    private static final Message TRAILING_DATA = () -> "Expected whitespace to end one argument, but found trailing data";

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Walks the words of {@code input} down the tree (at each word, literals are tried before
     * arguments, and nodes whose requirement fails for {@code source} are skipped), then runs the
     * command of the node the last word reached. When no path fits, the error of the path that
     * got furthest is thrown.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        if (!reader.canRead()) {
            throw new CommandSyntaxException(UNKNOWN_COMMAND, input, 0);
        }
        Parse<S> parse = parse(root, reader, new LinkedHashMap<>(), source);
        if (parse.error != null) {
            throw parse.error;
        }
        return parse.command.run(new CommandContext<>(source, input, parse.arguments));
    }

    private Parse<S> parse(CommandNode<S> node, StringReader reader, Map<String, Object> arguments, S source) {
        if (!reader.canRead()) {
            if (node.getCommand() != null) {
                return new Parse<>(node.getCommand(), arguments, null);
            }
            return Parse.failed(new CommandSyntaxException(INCOMPLETE_COMMAND, reader.getString(), reader.getCursor()));
        }
        int start = reader.getCursor();
        Parse<S> best = null;
        for (CommandNode<S> child : node.getChildrenInParseOrder()) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            Parse<S> result;
            try {
                if (!child.parse(reader, childArguments)) {
                    continue;
                }
                if (reader.canRead()) {
                    if (reader.peek() != ' ') {
                        throw new CommandSyntaxException(TRAILING_DATA, reader.getString(), reader.getCursor());
                    }
                    reader.skip();
                }
                result = parse(child, reader, childArguments, source);
            } catch (CommandSyntaxException e) {
                result = Parse.failed(e);
            }
            if (result.error == null) {
                return result;
            }
            if (best == null || result.error.getCursor() > best.error.getCursor()) {
                best = result;
            }
        }
        reader.setCursor(start);
        if (best == null) {
            return Parse.failed(new CommandSyntaxException(UNKNOWN_COMMAND, reader.getString(), start));
        }
        return best;
    }

    private record Parse<S>(@Nullable Command<S> command, Map<String, Object> arguments,
                            @Nullable CommandSyntaxException error) {
        static <S> Parse<S> failed(CommandSyntaxException error) {
            return new Parse<>(null, Map.of(), error);
        }
    }
}
