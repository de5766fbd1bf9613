// Stand-in for Brigadier (com.mojang.brigadier.CommandDispatcher): only the members this mod calls.
package com.mojang.brigadier;

public class CommandDispatcher<T> {
}
