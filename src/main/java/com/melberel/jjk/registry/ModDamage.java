package com.melberel.jjk.registry;

import com.melberel.jjk.JJK;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The mod's damage types. Each is a data-driven damage type, data/jjk/damage_type/&lt;id&gt;.json,
 * whose message id is "jjk.&lt;id&gt;".
 */
public final class ModDamage {

    public static final ResourceKey<DamageType> TECHNIQUE = key("technique");
    public static final ResourceKey<DamageType> DOMAIN = key("domain");
    public static final ResourceKey<DamageType> SOUL = key("soul");
    public static final ResourceKey<DamageType> WORLD_SLASH = key("world_slash");
    public static final ResourceKey<DamageType> BLACK_FLASH = key("black_flash");

    private ModDamage() {
    }

    /**
     * The key must match a damage_type json in the mod's namespace, or source() fails for it.
     */
    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, JJK.id(path));
    }

    /** A source of the given type; {@code direct} is what hit, {@code causing} who is behind it. */
    public static DamageSource source(Level level, ResourceKey<DamageType> type,
            @Nullable Entity direct, @Nullable Entity causing) {
        // getOrThrow throws instead of returning null, so a type missing from the level's registry
        // fails here, when the hit is built.
        return new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(type),
                direct, causing);
    }

    /** The World Slash cuts space itself; soul hits and domain sure-hits also reach past Infinity. */
    public static boolean bypassesInfinity(DamageSource source) {
        // TECHNIQUE and BLACK_FLASH do not get past Infinity; only these three keys do.
        return source.is(WORLD_SLASH) || source.is(SOUL) || source.is(DOMAIN);
    }
}
