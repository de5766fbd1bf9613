// Stand-in for Brigadier (com.mojang.brigadier.tree.LiteralCommandNode): only the members this mod calls.
package com.mojang.brigadier.tree;

public class LiteralCommandNode {
}
