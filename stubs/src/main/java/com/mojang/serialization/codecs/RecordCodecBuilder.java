// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization.codecs.RecordCodecBuilder): only the members this mod calls.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}
