package com.melberel.jjk.client.fx;

import com.melberel.jjk.entity.curse.CurseSightRules;
import com.melberel.jjk.fx.Blood;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.registry.ModAttachments;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.player.Player;

/**
 * Client-side filter for cursed-energy particles. Whether this player can perceive CE is decided by
 * {@link CurseSightRules#canPerceive} and cached per game tick. Players with Heavenly Restriction who
 * cannot see CE get Fx particles in grey instead. Fails open (renders CE) on any error.
 */
public final class CeVision {
    private static boolean see = true;
    private static long checkedAt = Long.MIN_VALUE;

    /** Debug override: TRUE hides CE, FALSE shows it. Null = real rule. */
    public static Boolean debugForce;
    /** Debug value for the grey check while {@link #debugForce} is set. */
    public static boolean debugGrey;

    /** Does THIS client see cursed energy? */
    public static boolean canSee() {
        Minecraft mc = Minecraft.getInstance();
        // A time of 0 with no level means the value is computed once and cached until a level
        // loads.
        long now = mc.level == null ? 0L : mc.level.getGameTime();
        if (now != checkedAt) {
            checkedAt = now;
            see = compute(mc.player);
            // Grey is computed together with see, so both values always come from the same tick.
            grey = !see && heavenly(mc.player);
        }
        return see;
    }

    private static boolean grey;

    /** True when this client cannot see CE but has Heavenly Restriction. */
    public static boolean grey() {
        // This call refreshes the per-tick cache so that grey is never stale.
        canSee();
        return grey;
    }

    /** Whether the player has Heavenly Restriction; false for spectators and on any error. */
    private static boolean heavenly(Player p) {
        if (debugForce != null) return debugGrey;
        try {
            return p != null && !p.isSpectator()
                    && p.getData(ModAttachments.SORCERER).heavenly();
        } catch (Exception e) {
            return false;
        }
    }

    /** Tints a CE particle grey for Heavenly Restriction; other particles pass through unchanged. */
    public static FxOptions dull(FxOptions o) {
        return grey() && isCe(o) ? o.tinted(GREY, GREY_D) : o;
    }

    /** The flat greys used by {@link #dull}. */
    public static final int GREY = 0x8A8A8A, GREY_D = 0x5C5C5C;

    private static boolean compute(Player p) {
        // debugForce TRUE means hide, so the result is its negation.
        if (debugForce != null) return !debugForce;
        // With no player, CE is shown rather than hidden.
        if (p == null) return true;
        try {
            return CurseSightRules.canPerceive(p);
        } catch (Exception e) {
            return true; // fail open
        }
    }

    /** Whether a particle is cursed energy: Fx particles by kind and flags, vanilla ones by type. */
    public static boolean isCe(ParticleOptions p) {
        if (p instanceof FxOptions o) return isCe(o);
        ParticleType<?> t = p.getType();
        return t == ParticleTypes.DUST
                || t == ParticleTypes.DUST_COLOR_TRANSITION
                || t == ParticleTypes.ENCHANT
                || t == ParticleTypes.PORTAL
                || t == ParticleTypes.REVERSE_PORTAL
                || t == ParticleTypes.END_ROD
                || t == ParticleTypes.SOUL_FIRE_FLAME
                || t == ParticleTypes.ENCHANTED_HIT;
    }

    /** Whether an Fx particle is cursed energy. Smoke and shards never are. */
    public static boolean isCe(FxOptions o) {
        if (o.kind() == FxKind.SMOKE || o.kind() == FxKind.SHARD) return false;
        // Flag bit 3 marks a particle as not cursed energy.
        return (o.flags() & 8) == 0;
    }

    /** Should this particle reach our screen? Blood motes only while blood effects are on; CE
     *  particles only if we can see CE. Everything else always renders. */
    public static boolean shows(ParticleOptions p) {
        if (p instanceof FxOptions o && !BloodFx.on() && Blood.isBloodMote(o)) return false;
        // Non-CE particles always pass. CE particles are hidden unless the client can see CE.
        if (canSee() || !isCe(p)) return true;
        // With Heavenly Restriction, Fx particles still show, tinted grey.
        return p instanceof FxOptions o && grey();
    }

    private CeVision() {}
}
