package com.melberel.jjk.fx;

import java.util.Locale;

/** A visual archetype of particle. */
public enum FxKind {
    /**
     * Each constant takes a sprite variant count and whether the kind is soft by default.
     */
    GLOW(1, false),
    CORE(1, false),
    RING(1, false),
    SHOCKWAVE(1, false),
    SPARK(1, false),
    FLARE(1, false),
    SLASH(1, false),

    GLYPH(8, false),
    BOLT(4, false),

    MOTE(1, true),
    SMOKE(8, true),
    SHARD(6, true),
    WISP(4, false);

    /** Lower-case name. */
    public final String id;
    /** Sprite variant count. Kinds with a glow twin double this - see {@link #spriteCount()}. */
    public final int variants;
    public final boolean softByDefault;

    FxKind(int variants, boolean softByDefault) {
        // The id is the constant name lower-cased with Locale.ROOT, so it does not vary with the
        // system locale.
        this.id = name().toLowerCase(Locale.ROOT);
        this.variants = variants;
        this.softByDefault = softByDefault;
    }

    /** Every kind but SMOKE and SHARD has a glow twin of each sprite. */
    public boolean hasGlow() {
        return this != SMOKE && this != SHARD;
    }

    /** Sprite count including glow twins. */
    public int spriteCount() {
        // For example, GLYPH has 16 sprites, while SMOKE keeps its 8.
        return hasGlow() ? variants * 2 : variants;
    }
}
