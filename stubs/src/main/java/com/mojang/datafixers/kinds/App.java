// Stand-in for Mojang's DataFixerUpper (com.mojang.datafixers.kinds.App): only the members this mod calls.
package com.mojang.datafixers.kinds;

/** A value of type A in the "box" F. */
public interface App<F, A> {
}
