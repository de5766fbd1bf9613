// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization.MapCodec): only the members this mod calls.
package com.mojang.serialization;

public class MapCodec<T> {
}
