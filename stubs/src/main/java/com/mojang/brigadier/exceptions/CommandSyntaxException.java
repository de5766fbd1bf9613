// Stand-in for Brigadier (com.mojang.brigadier.exceptions.CommandSyntaxException): only the members this mod calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
