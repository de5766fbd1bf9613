// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization.JsonOps): only the members this mod calls.
package com.mojang.serialization;

public class JsonOps {
}
