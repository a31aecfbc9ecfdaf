// Plain stand-in for Brigadier's BoolArgumentType: the word true or false; written from the mod's calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

public final class BoolArgumentType implements ArgumentType<Boolean> {
    private static final DynamicCommandExceptionType INVALID_BOOL = new DynamicCommandExceptionType(
            found -> () -> "Invalid boolean, expected 'true' or 'false' but found '" + found + "'");

    private BoolArgumentType() {
    }

    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Brigadier also accepts a quoted word here and reports an empty word with its own
        // expected-bool error; this stub does neither.
        String text = reader.readUnquotedString();
        if (text.equals("true")) {
            return true;
        }
        if (text.equals("false")) {
            return false;
        }
        reader.setCursor(start);
        throw INVALID_BOOL.createWithContext(reader, text);
    }
}
