// Plain stand-in for Brigadier's Message: a piece of text that can be shown; written from the mod's calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
