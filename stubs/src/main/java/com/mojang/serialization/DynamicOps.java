// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization.DynamicOps): only the members this mod calls.
package com.mojang.serialization;

/** A serialized format with values of type T. */
public interface DynamicOps<T> {
}
