// Stand-in for Brigadier (com.mojang.brigadier.arguments.IntegerArgumentType): only the members this mod calls.
package com.mojang.brigadier.arguments;

public class IntegerArgumentType {
}
