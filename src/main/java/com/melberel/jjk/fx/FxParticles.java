package com.melberel.jjk.fx;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Particle types, one per {@link FxKind}, registered through {@link #TYPES}.
 */
public final class FxParticles {
    public static final DeferredRegister<ParticleType<?>> TYPES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "jjk");

    /**
     * EnumMap keyed by every FxKind, filled once in the static block below, so lookups never miss
     * a kind.
     */
    private static final Map<FxKind, Supplier<FxType>> BY_KIND = new EnumMap<>(FxKind.class);

    static {
        for (FxKind k : FxKind.values()) {
            // Stores the deferred holder, not the type; the FxType itself exists only after the
            // registry event fires.
            BY_KIND.put(k, TYPES.register(k.id, () -> new FxType(k)));
        }
    }

    /** Ensures this class (and thus registration) has run before the bus sees TYPES. */
    static void init() {
    }

    public static FxType type(FxKind kind) {
        // Calling this before particle registration has run fails in the holder's get(), so use it
        // only after registry setup.
        return BY_KIND.get(kind).get();
    }

    private FxParticles() {
    }

    /** A particle type carrying only its {@link FxKind}; all data rides in {@link FxOptions}. */
    public static final class FxType extends ParticleType<FxOptions> {
        public final FxKind kind;
        private final MapCodec<FxOptions> codec;
        private final StreamCodec<RegistryFriendlyByteBuf, FxOptions> streamCodec;

        FxType(FxKind kind) {
            // False means these particles do not override the player's particle limit setting.
            super(false);
            this.kind = kind;
            // Codecs are built once per type and bound to this instance so decoded options point
            // back at their own type.
            this.codec = FxOptions.codec(this);
            this.streamCodec = FxOptions.streamCodec(this);
        }

        @Override
        public MapCodec<FxOptions> codec() {
            return codec;
        }

        @Override
        public StreamCodec<? super RegistryFriendlyByteBuf, FxOptions> streamCodec() {
            return streamCodec;
        }
    }
}
