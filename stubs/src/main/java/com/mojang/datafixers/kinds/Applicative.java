// Stand-in for Mojang's DataFixerUpper (com.mojang.datafixers.kinds.Applicative): only the members this mod calls.
package com.mojang.datafixers.kinds;

/** Something that builds values in the box F. */
public interface Applicative<F, Mu> {
}
