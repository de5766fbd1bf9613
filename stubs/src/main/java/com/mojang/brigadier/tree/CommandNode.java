// Stand-in for Brigadier (com.mojang.brigadier.tree.CommandNode): only the members this mod calls.
package com.mojang.brigadier.tree;

public class CommandNode<T> {
}
