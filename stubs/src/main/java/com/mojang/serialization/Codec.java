// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization.Codec): only the members this mod calls.
package com.mojang.serialization;

public class Codec<T> {
}
