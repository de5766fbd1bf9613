// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization.JsonOps): only the members this mod calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public class JsonOps implements DynamicOps<JsonElement> {
	public static final JsonOps INSTANCE = new JsonOps();

	protected JsonOps() {
	}
}
