// Plain stand-in for Brigadier's IntegerArgumentType: a whole number within a range; written from the mod's calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private static final DynamicCommandExceptionType INVALID_INT =
            new DynamicCommandExceptionType(found -> () -> "Invalid integer '" + found + "'");
    private static final DynamicCommandExceptionType EXPECTED_INT =
            new DynamicCommandExceptionType(found -> () -> "Expected integer");

    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Brigadier reads only digits, minus signs and dots here, so 5abc gives 5 and then a
        // trailing-data error there, but an invalid-integer error in this stub.
        String text = reader.readUnquotedString();
        if (text.isEmpty()) {
            throw EXPECTED_INT.createWithContext(reader, text);
        }
        int value;
        try {
            value = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            reader.setCursor(start);
            throw INVALID_INT.createWithContext(reader, text);
        }
        if (value < minimum) {
            reader.setCursor(start);
            throw new CommandSyntaxException(() -> "Integer must not be less than " + minimum + ", found " + value,
                    reader.getString(), start);
        }
        if (value > maximum) {
            reader.setCursor(start);
            throw new CommandSyntaxException(() -> "Integer must not be more than " + maximum + ", found " + value,
                    reader.getString(), start);
        }
        return value;
    }
}
