// Stand-in for Mojang's DataFixerUpper (com.mojang.datafixers.util.Pair): only the members this mod calls.
package com.mojang.datafixers.util;

public class Pair<T, U> {
}
