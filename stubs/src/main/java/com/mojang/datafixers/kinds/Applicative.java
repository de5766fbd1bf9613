// Stand-in for Mojang's DataFixerUpper (com.mojang.datafixers.kinds.Applicative): only the members this mod calls.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

/** Something that builds values in the box F. */
public interface Applicative<F, Mu> {
	/** The box of make applied to the values of fields, in order. */
	<R> App<F, R> applyAll(List<App<F, ?>> fields, Function<Object[], R> make);
}
