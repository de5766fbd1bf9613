package com.melberel.jjk.fx;

import com.melberel.jjk.ability.Taijutsu;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.hakari.IdleDeathGambleTechnique;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Guard;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Wires the cinematic layer: registers particle types and sounds,
 * and attaches the global hit-spark and mirroring listeners.
 */
public final class FxSetup {
    private FxSetup() {
    }

    public static void init(IEventBus modBus) {
        // Force static registration before the deferred registers are attached to the bus.
        FxParticles.init();
        Sfx.init();
        FxParticles.TYPES.register(modBus);
        Sfx.SOUNDS.register(modBus);

        // Global impact sparks and melee punch flashes.
        NeoForge.EVENT_BUS.addListener(FxSetup::onDamaged);

        // Mirror the Idle Death Gamble jackpot state onto the sorcerer's extra data.
        NeoForge.EVENT_BUS.addListener(FxSetup::mirrorJackpot);
        // Mirror which moves are currently summoned onto the sorcerer's extra data.
        NeoForge.EVENT_BUS.addListener(FxSetup::mirrorSummons);
        TuffWatch.init();
        Flaunt.init();
    }

    /** Ten-tick mirror of the local jackpot state into synced extra data. */
    private static void mirrorJackpot(EntityTickEvent.Post event) {
        // Every 10 ticks, server side only.
        if (!(event.getEntity() instanceof LivingEntity le) || le.tickCount % 10 != 0) return;
        if (le.level().isClientSide()) return;
        SorcererData d = le.getExistingDataOrNull(ModAttachments.SORCERER);
        if (d == null) return;
        // Entities without the technique are skipped unless an old flag remains, so a stale
        // jackpot flag still gets cleared.
        if (!d.hasTechnique("idle_death_gamble") && !d.extra().contains("jjk_ce_jackpot")) return;
        boolean on = IdleDeathGambleTechnique.jackpot(le);
        // Writes and syncs only on a change, so a steady state costs no network traffic.
        if (on == d.extra().getBooleanOr("jjk_ce_jackpot", false)) return;
        // The key is removed rather than set to false, so its absence means off and the check
        // above sees no leftover flag.
        if (on) d.extra().putBoolean("jjk_ce_jackpot", true);
        else d.extra().remove("jjk_ce_jackpot");
        d.markExtraChanged();
    }

    /** Every 20 ticks: mirror the keys of moves whose recall condition holds into extra data. */
    private static void mirrorSummons(PlayerTickEvent.Post event) {
        // ServerPlayer restricts this to the server; it runs once every 20 ticks per player.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 20 != 0) return;
        SorcererData d = p.getExistingDataOrNull(ModAttachments.SORCERER);
        if (d == null || !d.awakened()) return;
        StringBuilder out = new StringBuilder();
        for (MoveRef ref : d.allMoves()) {
            Move m = ref.resolve();
            // Moves with no recall condition are never listed as summoned.
            if (m != null && m.recallWhen() != null && m.recallWhen().test(p)) {
                if (!out.isEmpty()) out.append(',');
                out.append(ref.key());
            }
        }
        String now = out.toString();
        // The string is rebuilt in allMoves order, so it is compared whole; a change of order
        // alone also counts as a change.
        if (now.equals(d.extra().getStringOr(SUMMONED_KEY, ""))) return;
        // An empty list is stored as a missing key, matching the empty default read in summoned().
        if (now.isEmpty()) d.extra().remove(SUMMONED_KEY);
        else d.extra().putString(SUMMONED_KEY, now);
        d.markExtraChanged();
    }

    /** Extra-data key: comma-separated keys of currently summoned moves. */
    public static final String SUMMONED_KEY = "jjk_summoned";

    /** Whether move {@code key} is in {@code d}'s {@link #SUMMONED_KEY} summon list. */
    public static boolean summoned(SorcererData d, String key) {
        String s = d.extra().getStringOr(SUMMONED_KEY, "");
        if (s.isEmpty()) return false;
        // Exact token match, so key "a" does not match a list holding "ab". Keys that contain a
        // comma cannot be matched.
        for (String k : s.split(",")) if (k.equals(key)) return true;
        return false;
    }

    /** Game time of each entity's last hit spark, for throttling. */
    private static final Map<LivingEntity, Long> LAST_SPARK = new WeakHashMap<>();
    /** Game time of each target's last punch flash, for throttling. */
    private static final Map<LivingEntity, Long> LAST_PUNCH = new WeakHashMap<>();

    /** Punch flash on a Taijutsu strike, throttled per target. */
    private static void punch(ServerLevel level, LivingEntity target, LivingEntity attacker, float dmg) {
        if (!Taijutsu.striking(attacker)) return;
        long now = level.getGameTime();
        Long last = LAST_PUNCH.get(target);
        // At most one flash per target every 3 game ticks, however many hits land.
        if (last != null && now - last < 3) return;
        LAST_PUNCH.put(target, now);
        SorcererData d = attacker.hasData(ModAttachments.SORCERER)
                ? attacker.getData(ModAttachments.SORCERER) : null;
        // CE-clad: not heavenly-restricted, and either a mob or awakened with CE above 0.5.
        boolean ce = d != null && !d.heavenly()
                && (d.mob() || (d.awakened() && d.ce() > 0.5f));
        // 0.62 of the height puts the flash near the chest; for a 1.8-tall mob that is about 1.12
        // above its feet.
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.62, 0);
        Vec3 dir = at.subtract(attacker.getEyePosition());
        // Guards normalize() against a near-zero vector when the attacker's eye is inside the
        // target point.
        if (dir.lengthSqr() > 1.0E-4) {
            dir = dir.normalize();
            // Pull the flash back to the target's near face.
            at = at.subtract(dir.scale(target.getBbWidth() * 0.5));
        } else {
            dir = Vec3.ZERO;
        }
        Fx.punchHit(level, at, dir, CePalette.of(d, attacker),
                Math.min(2.0f, 0.45f + dmg / 10.0f), ce);
    }

    private static void onDamaged(LivingDamageEvent.Post event) {
        // Run through Guard so a failure here stays contained.
        Guard.accept("FxSetup.onDamaged", event, ev -> onDamagedBody(ev));
    }

    private static void onDamagedBody(LivingDamageEvent.Post event) {
        LivingEntity target = event.getEntity();
        // Client copies of the event and fully absorbed hits do nothing.
        if (!(target.level() instanceof ServerLevel level) || event.getInflictedDamage() <= 0) return;

        // Direct melee hits from a living attacker get a punch flash.
        DamageSource src = event.getSource();
        if (Aim.isMelee(src)
                && src.getEntity() instanceof LivingEntity attacker
                && src.getDirectEntity() == attacker) {
            punch(level, target, attacker, event.getInflictedDamage());
        }

        // Only technique, world-slash and soul damage get a hit spark.
        if (!src.is(ModDamage.TECHNIQUE) && !src.is(ModDamage.WORLD_SLASH) && !src.is(ModDamage.SOUL)) return;

        long now = level.getGameTime();
        Long last = LAST_SPARK.get(target);
        // Sparks are limited to one per target every 4 ticks. The punch flash above has its own,
        // separate timer.
        if (last != null && now - last < 4) return;
        LAST_SPARK.put(target, now);

        Entity sourceEntity = src.getEntity();
        // Default tint is used when the source has no sorcerer data or there is no source entity.
        int color = 0xE8F0FF;
        if (sourceEntity != null && sourceEntity.hasData(ModAttachments.SORCERER)) {
            color = sourceEntity.getData(ModAttachments.SORCERER).color();
        }
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.6, 0);
        Vec3 dir = sourceEntity == null ? Vec3.ZERO : at.subtract(sourceEntity.getEyePosition());
        if (dir.lengthSqr() > 1.0E-4) {
            dir = dir.normalize();
            // Move the spark back to the target's near face.
            at = at.subtract(dir.scale(target.getBbWidth() * 0.5));
        }
        // 4 damage gives 1.0, and the 3.0 cap is reached at 20 damage.
        float strength = Math.min(3f, 0.5f + event.getInflictedDamage() / 8f);
        Fx.hit(level, at, dir, color, strength);
    }

}
