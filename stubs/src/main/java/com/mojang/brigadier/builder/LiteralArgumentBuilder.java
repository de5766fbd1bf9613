// Stand-in for Brigadier (com.mojang.brigadier.builder.LiteralArgumentBuilder): only the members this mod calls.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<T> {
}
