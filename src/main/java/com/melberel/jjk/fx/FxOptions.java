/*
 * Describes one particle of an FxKind as an immutable record and carries it between server and
 * client. The Builder gathers colours, sizes, life and motion, and packs behaviours into the flags
 * int: orientation in bits 0-1, DARK and LIT in bits 2-3, easing in 4-5, fade in 6-7, single
 * behaviours in 8-15 and the anime hint in 16-23. build() then fills in the unset end colour and
 * size and stamps the current anime hint. The codec and stream codec are made per particle type,
 * because the type itself is never serialized; tinted, sized and withAxis return altered copies
 * that keep the type.
 */
package com.melberel.jjk.fx;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.Vec3;

/**
 * Particle options for an {@link FxKind}: colours, sizes, life, flag bits and motion. Bits 16-23
 * of {@code flags} carry an {@link AnimeHint}.
 */
public record FxOptions(FxParticles.FxType type,
        int color,
        int color2,
        float size,
        float size2,
        int life,
        int flags,
        float gravity,
        float drag,
        float spin,
        float ax, float ay, float az, /* orientation axis */
        float roll) implements ParticleOptions {

    /**
     * Orientation modes are values of bits 0-1, not separate bits, so only one applies at a time;
     * the builder's orient() replaces them under ORIENT_MASK instead of OR-ing them in.
     */
    public static final int ORIENT_CAMERA = 0;
    public static final int ORIENT_FLAT = 1;
    public static final int ORIENT_VELOCITY = 2;
    public static final int ORIENT_AXIS = 3;
    public static final int ORIENT_MASK = 0x3;

    public static final int DARK = 1 << 2;

    public static final int LIT = 1 << 3;

    /** Easing mode, bits 4-5. */
    public static final int EASE_LINEAR = 0;
    public static final int EASE_OUT = 1 << 4;
    public static final int EASE_IN = 2 << 4;
    public static final int EASE_POP = 3 << 4;
    public static final int EASE_MASK = 0b11 << 4;

    /** Fade mode, bits 6-7. */
    public static final int FADE_SMOOTH = 0;
    public static final int FADE_FLASH = 1 << 6;
    public static final int FADE_HOLD = 2 << 6;
    public static final int FADE_FLICKER = 3 << 6;
    public static final int FADE_MASK = 0b11 << 6;

    /** Single-bit behaviours. */
    public static final int COLLIDE = 1 << 8;
    public static final int RANDOM_ROLL = 1 << 9;
    public static final int ATTRACT = 1 << 10;
    public static final int DUSTLIKE = 1 << 11;
    public static final int WHITE_HOT = 1 << 12;
    public static final int GLOWING = 1 << 13;
    public static final int RANDOM_SPRITE = 1 << 14;
    public static final int INKED = 1 << 15;

    public FxKind kind() {
        return type.kind;
    }

    /** The {@link AnimeHint} stored in bits 16-23 of {@code flags}, or 0. */
    public int animeHint() {
        // The mask keeps only the third byte, so the result is always in the range 0-255.
        return (flags & 0xFF0000) >>> 16;
    }

    public Vec3 axis() {
        return new Vec3(ax, ay, az);
    }

    @Override
    public ParticleType<FxOptions> getType() {
        return type;
    }

    /* --- codec / stream codec --- */

    static MapCodec<FxOptions> codec(FxParticles.FxType type) {
        // Every field is optional on decode and falls back to the default shown. Here color2
        // defaults to white, whereas the builder falls back to the start colour.
        return RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.optionalFieldOf("color", 0xFFFFFF).forGetter(FxOptions::color),
                Codec.INT.optionalFieldOf("color2", 0xFFFFFF).forGetter(FxOptions::color2),
                Codec.FLOAT.optionalFieldOf("size", 0.25f).forGetter(FxOptions::size),
                Codec.FLOAT.optionalFieldOf("size2", 0f).forGetter(FxOptions::size2),
                Codec.INT.optionalFieldOf("life", 20).forGetter(FxOptions::life),
                Codec.INT.optionalFieldOf("flags", 0).forGetter(FxOptions::flags),
                Codec.FLOAT.optionalFieldOf("gravity", 0f).forGetter(FxOptions::gravity),
                Codec.FLOAT.optionalFieldOf("drag", 0.92f).forGetter(FxOptions::drag),
                Codec.FLOAT.optionalFieldOf("spin", 0f).forGetter(FxOptions::spin),
                Codec.FLOAT.optionalFieldOf("ax", 0f).forGetter(FxOptions::ax),
                Codec.FLOAT.optionalFieldOf("ay", 1f).forGetter(FxOptions::ay),
                Codec.FLOAT.optionalFieldOf("az", 0f).forGetter(FxOptions::az),
                Codec.FLOAT.optionalFieldOf("roll", 0f).forGetter(FxOptions::roll))
                .apply(i, (c, c2, s, s2, l, f, g, d, sp, x, y, z, r) ->
                        new FxOptions(type, c, c2, s, s2, l, f, g, d, sp, x, y, z, r)));
    }

    /**
     * Fields are written in exactly the order the decoder below reads them, so changing one side
     * alone shifts every later value. life and flags go as VarInts, so flags carrying an anime
     * hint in bits 16-23 take more bytes than flags without one.
     */
    static StreamCodec<RegistryFriendlyByteBuf, FxOptions> streamCodec(FxParticles.FxType type) {
        return StreamCodec.of(
                (buf, o) -> {
                    buf.writeInt(o.color);
                    buf.writeInt(o.color2);
                    buf.writeFloat(o.size);
                    buf.writeFloat(o.size2);
                    buf.writeVarInt(o.life);
                    buf.writeVarInt(o.flags);
                    buf.writeFloat(o.gravity);
                    buf.writeFloat(o.drag);
                    buf.writeFloat(o.spin);
                    buf.writeFloat(o.ax);
                    buf.writeFloat(o.ay);
                    buf.writeFloat(o.az);
                    buf.writeFloat(o.roll);
                },
                buf -> new FxOptions(type,
                        buf.readInt(), buf.readInt(), buf.readFloat(), buf.readFloat(),
                        buf.readVarInt(), buf.readVarInt(), buf.readFloat(), buf.readFloat(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat()));
    }

    /** Copy with other start and end colours. */
    public FxOptions tinted(int from, int to) {
        // Flags are kept, so the anime hint stamped at build time travels with the copy.
        return new FxOptions(type, from, to, size, size2, life, flags, gravity, drag, spin, ax, ay, az, roll);
    }

    /** Re-aims an axis-oriented particle without changing anything else. */
    public FxOptions withAxis(Vec3 axis) {
        // An attract target is stored in these same axis fields, so this also moves it.
        return new FxOptions(type, color, color2, size, size2, life, flags, gravity, drag, spin,
                (float) axis.x, (float) axis.y, (float) axis.z, roll);
    }

    /** Copy with other start and end sizes. */
    public FxOptions sized(float from, float to) {
        return new FxOptions(type, color, color2, from, to, life, flags, gravity, drag, spin, ax, ay, az, roll);
    }

    /* --- builder --- */

    public static Builder builder(FxKind kind) {
        return new Builder(kind);
    }

    public static final class Builder {
        private final FxKind kind;
        private int color = 0xFFFFFF;
        /**
         * color2 and size2 start at -1 to mean "not set", and build() resolves them. A builder
         * that never calls to() or size() builds a particle that keeps its start colour and
         * shrinks from 0.25 to 0.
         */
        private int color2 = -1;
        private float size = 0.25f;
        private float size2 = -1f;
        private int life = 20;
        private int flags;
        private float gravity;
        private float drag = 0.92f;
        private float spin;
        /**
         * The default axis points straight up, (0, 1, 0), matching the codec's default for ay.
         */
        private float ax, ay = 1f, az;
        private float roll;

        /**
         * Given the variant counts in FxKind, RANDOM_SPRITE is preset for GLYPH, BOLT, SHARD and
         * WISP.
         */
        private Builder(FxKind kind) {
            this.kind = kind;
            /* Smoke and shards get a random roll unless roll() pins one. */
            if (kind == FxKind.SMOKE || kind == FxKind.SHARD) flags |= RANDOM_ROLL;
            /* Kinds with several variants pick a random sprite, except smoke. */
            if (kind.variants > 1 && kind != FxKind.SMOKE) flags |= RANDOM_SPRITE;
        }

        /**
         * Dropping the top byte means color and color2 are never negative once set, so the -1
         * marker for color2 can't collide with a real colour.
         */
        public Builder color(int rgb) { this.color = rgb & 0xFFFFFF; return this; }
        public Builder to(int rgb) { this.color2 = rgb & 0xFFFFFF; return this; }
        public Builder size(float s) { this.size = s; this.size2 = s; return this; }
        public Builder size(float from, float to) { this.size = from; this.size2 = to; return this; }
        /**
         * A life of 0 or less becomes 1 tick.
         */
        public Builder life(int ticks) { this.life = Math.max(1, ticks); return this; }
        /**
         * This only ORs bits in and never clears any. Orientation, easing or fade values passed
         * here combine bitwise with whatever is already set, instead of replacing it.
         */
        public Builder flags(int f) { this.flags |= f; return this; }
        public Builder gravity(float g) { this.gravity = g; return this; }
        public Builder drag(float d) { this.drag = d; return this; }
        public Builder spin(float radPerTick) { this.spin = radPerTick; return this; }

        /** Pins the roll and clears the random one. */
        public Builder roll(float rad) {
            this.roll = rad;
            this.flags &= ~RANDOM_ROLL;
            return this;
        }

        public Builder randomRoll() { this.flags |= RANDOM_ROLL; return this; }

        public Builder randomSprite() { this.flags |= RANDOM_SPRITE; return this; }

        /**
         * flat and along write the axis and the orientation. A later attract() overwrites the axis
         * with its target but leaves the orientation, so along(dir).attract(t) stays ORIENT_AXIS
         * with t as its axis.
         */
        public Builder flat(Vec3 normal) { setAxis(normal); return orient(ORIENT_FLAT); }
        public Builder streak() { return orient(ORIENT_VELOCITY); }
        public Builder along(Vec3 dir) { setAxis(dir); return orient(ORIENT_AXIS); }

        /** Marks the particle as drawn toward {@code target}, which is stored as its axis. */
        public Builder attract(Vec3 target) { setAxis(target); this.flags |= ATTRACT; return this; }

        public Builder dark() { this.flags |= DARK; return this; }

        /** Sets the anime hint explicitly; otherwise build() stamps in {@link AnimeHint#current()}. */
        public Builder anime(int hint) {
            // Bits 16-23 are cleared before writing, and the hint is cut to 8 bits, so 0x1FF
            // stores 0xFF. A hint of 0 looks unset to build(), which then stamps the current hint
            // instead.
            this.flags = (this.flags & ~0xFF0000) | ((hint & 0xFF) << 16);
            return this;
        }

        public Builder glowing() { this.flags |= GLOWING; return this; }

        public Builder inked()  { flags |= INKED; return this; }

        public Builder lit() { this.flags |= LIT; return this; }
        public Builder collide() { this.flags |= COLLIDE; return this; }
        public Builder hot() { this.flags |= WHITE_HOT; return this; }

        /* Easing mode. */
        public Builder easeOut() { return ease(EASE_OUT); }
        public Builder easeIn() { return ease(EASE_IN); }
        public Builder pop() { return ease(EASE_POP); }

        /* Fade mode. */
        public Builder flash() { return fade(FADE_FLASH); }
        public Builder hold() { return fade(FADE_HOLD); }
        public Builder flicker() { return fade(FADE_FLICKER); }

        /**
         * Only the two orientation bits change. For example, flags 0x52 (velocity, ease-out,
         * flash) with orient(ORIENT_FLAT) give (0x52 & ~3) | 1 = 0x51, leaving ease and fade
         * intact.
         */
        private Builder orient(int o) { this.flags = (this.flags & ~ORIENT_MASK) | o; return this; }
        private Builder ease(int e) { this.flags = (this.flags & ~EASE_MASK) | e; return this; }
        private Builder fade(int f) { this.flags = (this.flags & ~FADE_MASK) | f; return this; }

        private void setAxis(Vec3 v) { ax = (float) v.x; ay = (float) v.y; az = (float) v.z; }

        public FxOptions build() {
            int f = flags;
            /* Without an explicit anime hint, the current one is stamped in. */
            if ((f & 0xFF0000) == 0) f |= AnimeHint.current() << 16;
            // This resolves the -1 markers. Without a to() call the particle keeps one colour
            // throughout, and without an end size it shrinks to 0.
            return new FxOptions(FxParticles.type(kind), color, color2 < 0 ? color : color2,
                    size, size2 < 0f ? 0f : size2, life, f, gravity, drag, spin, ax, ay, az, roll);
        }
    }
}
