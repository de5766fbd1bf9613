// Stand-in for Brigadier (com.mojang.brigadier.builder.RequiredArgumentBuilder): only the members this mod calls.
package com.mojang.brigadier.builder;

public class RequiredArgumentBuilder<T, U> {
}
