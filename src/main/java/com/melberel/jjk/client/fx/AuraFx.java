package com.melberel.jjk.client.fx;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.fx.CePalette;
import com.melberel.jjk.fx.Flaunt;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side cursed-energy aura and six-eyes glow. Tracks per-caster heat,
 * the reverse cursed technique glow and timed tint overrides, and feeds the
 * result to {@link VoxelAura}.
 */
public final class AuraFx {

    /** Cursed-energy blue. */
    public static final int CURSED_BLUE = 0x5DB4F0;
    /** Eye glow range (48 blocks), squared. */
    private static final double RANGE_SQR = 48.0 * 48.0;
    /** Eye glow budget per tick, scaled by the shared effect budget. */
    private static final int GLOBAL_CAP = 70;

    // ── Timed effect (tint-slot) overrides ──────────────────────────

    private record Timed(int color, float strength, int[] ticks) {
    }

    /**
     * Keyed by entity id; the tick count sits in a one-element array so tick() can decrement it in
     * place without rebuilding the record.
     */
    private static final Map<Integer, Timed> TIMED = new HashMap<>();

    /**
     * Tint the caster's aura with {@code color} for {@code ticks} (at least
     * one). Replaces any earlier override.
     */
    static void timed(int entityId, int color, int ticks, float strength) {
        TIMED.put(entityId, new Timed(color, strength, new int[]{Math.max(1, ticks)}));
    }

    /** Drop all tracked aura and eye state. */
    static void clear() {
        TIMED.clear();
        HEAT.clear();
        EYES.clear();
        RCT_GLOW.clear();
        for (FxParticle[] g : EYE_GLOWS.values()) {
            killEyes(g);
        }
        EYE_GLOWS.clear();
        VoxelAura.clear();
    }

    /** The caster's aura colour without effect overrides. */
    public static int auraColor(SorcererData d) {
        return CePalette.of(d);
    }

    /**
     * The smoothed six-eyes glow in 0..1 for an entity; falls back to the
     * target value when nothing is tracked yet.
     */
    public static float eyeGlow(Entity entity) {
        float[] e = EYES.get(entity.getId());
        if (e == null) {
            return eyeTarget(entity);
        }
        // Partial-tick blend between the previous and current value.
        float pt = Minecraft.getInstance().getDeltaTracker()
            .getGameTimeDeltaPartialTick(false);
        return Mth.lerp(pt, e[0], e[1]);
    }

    /**
     * Six-eyes glow target from the caster's intensity; 0 below a small
     * threshold or without the techniques.
     */
    public static float eyeTarget(Entity entity) {
        if (entity instanceof LivingEntity
            && entity.hasData(ModAttachments.SORCERER)) {
            SorcererData d = entity.getData(ModAttachments.SORCERER);
            // Six Eyes, or Limitless.
            if (!d.hasTechnique("six_eyes")
                && !d.hasTechnique("limitless")) {
                return 0.0f;
            }
            float i = d.intensity();
            return i < 0.04f ? 0.0f
                : Mth.clamp(0.3f + 0.7f * i, 0.0f, 1.0f);
        }
        return 0.0f;
    }

    /**
     * Per-tick update: counts down timed overrides, eases the eye glows,
     * drives auras in range and evicts state for entities no longer seen.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.isPaused()) {
            return;
        }
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        Entity camEntity = mc.getCameraEntity();
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        int budget = (int) (GLOBAL_CAP * Emit.budget());
        Iterator<Map.Entry<Integer, Timed>> it = TIMED.entrySet().iterator();
        while (it.hasNext()) {
            // Counts down before the check, so an override set with ticks 1 is removed on the
            // first tick after it is placed.
            if (--it.next().getValue().ticks()[0] <= 0) {
                it.remove();
            }
        }
        SEEN.clear();
        double auraRange = FxBudget.auraRangeSqr(64.0);
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof LivingEntity le && le.isAlive()) {
                double d2 = le.position().distanceToSqr(cam);
                // The wider of the two ranges decides the skip; an entity can be out of eye range
                // yet still inside aura range, or the reverse.
                if (d2 > Math.max(RANGE_SQR, auraRange)) {
                    continue;
                }
                // Invisible or out-of-range entities get a target of 0, so a tracked glow eases
                // out instead of vanishing at once.
                float eyeT = !le.isInvisible() && !(d2 > RANGE_SQR) ? eyeTarget(le) : 0.0f;
                float[] ev = EYES.get(le.getId());
                if (ev != null || eyeT > 0.0f) {
                    if (ev == null) {
                        EYES.put(le.getId(), ev = new float[2]);
                    }
                    ev[0] = ev[1];
                    // Eases 30% of the gap per tick; from 0 toward 1 it reads 0.3, then 0.51, then
                    // 0.657.
                    ev[1] += (eyeT - ev[1]) * 0.3f;
                    // Snaps the small tail to zero so a fading glow ends instead of approaching 0
                    // forever.
                    if (ev[1] < 0.01f && eyeT <= 0.0f) {
                        ev[1] = 0.0f;
                    }
                    SEEN.add(le.getId());
                }
                if (d2 <= auraRange && !le.isInvisible()) {
                    aura(le);
                }
                // Our own eyes stay hidden in first person.
                boolean self = le == camEntity && firstPerson;
                float eyes = ev == null ? 0.0f : ev[1];
                if (budget > 0 && eyes > 0.01f && !self && !le.isInvisible()) {
                    // Each entity showing eyes uses one unit of the budget; once the budget
                    // reaches 0, the remaining entities lose their eye particles this tick.
                    budget -= eyes(le, eyes);
                    continue;
                }
                removeEyes(le.getId());
            }
        }
        // Heat and RCT glow are kept only for entities that aura() touched this tick; the rest are
        // dropped, including anything now out of aura range.
        HEAT.keySet().removeIf(id -> !HEAT_SEEN.contains(id));
        RCT_GLOW.keySet().removeIf(id -> !HEAT_SEEN.contains(id));
        HEAT_SEEN.clear();
        // Eye state drops for entities not updated this tick, and their particles are killed, so
        // no glow particle outlives its tracked entry.
        EYES.keySet().removeIf(id -> {
            if (SEEN.contains(id)) {
                return false;
            }
            removeEyes(id);
            return true;
        });
        VoxelAura.tick();
    }

    /** Entities whose eye glow was updated this tick. */
    private static final Set<Integer> SEEN = new HashSet<>();
    /** Entities whose heat was updated this tick. */
    private static final Set<Integer> HEAT_SEEN = new HashSet<>();

    /** Per-caster heat 0..1, eased toward the drain target each tick. */
    private static final Map<Integer, float[]> HEAT = new HashMap<>();
    /** Per-tick ease toward the heat target: fade-in slower than fade-out. */
    private static final float HEAT_UP = 1f - (float) Math.exp(-1.0 / 120.0);
    /**
     * Rate per tick is 1 - e^(-1/N): about 0.83% for rising (N 120) and about 1.98% for falling (N
     * 50), so heat cools faster than it builds.
     */
    private static final float HEAT_DOWN = 1f - (float) Math.exp(-1.0 / 50.0);
    /** Aura level at full heat. */
    private static final float HEAT_LEVEL = 0.8f;
    /** Minimum aura level while a reverse cursed technique is active. */
    static final float RCT_LEVEL = 0.55f;
    /** Per-caster RCT glow countdown in ticks. */
    private static final Map<Integer, Integer> RCT_GLOW = new HashMap<>();
    /** Six-eyes glow per caster as {previous, current}, absent = no glow. */
    private static final Map<Integer, float[]> EYES = new HashMap<>();

    /** The two eye glow particles per caster while the six eyes burn. */
    private static final Map<Integer, FxParticle[]> EYE_GLOWS = new HashMap<>();

    /** Debug readout: voxel count of a caster's aura. */
    public static int debugAuraCount(int id) {
        return VoxelAura.debugCount(id);
    }

    /** Debug readout: debris particles on a caster's aura. */
    public static int debugDebris(int id) {
        return VoxelAura.debugDebris(id);
    }

    /** Debug readout: the voxel aura's band values for a caster. */
    public static float[] debugBands(int id) {
        return VoxelAura.debugBands(id);
    }

    /** Debug readout: last-ticked heat 0..1, -1 when no heat is tracked. */
    public static float debugHeat(int id) {
        float[] h = HEAT.get(id);
        return h == null ? -1 : h[0];
    }

    /** Aura power of a cursed spirit by grade; Sukuna always at full power. */
    private static float cursePower(SpiritKind kind) {
        return kind == SpiritKind.SUKUNA ? 1f : switch (kind.grade) {
            case UNGRADED, GRADE_4 -> 0.05f;
            case GRADE_3 -> 0.2f;
            case GRADE_2 -> 0.38f;
            case SEMI_GRADE_1 -> 0.5f;
            case GRADE_1 -> 0.65f;
            case SPECIAL, SPECIAL_PLUS -> 0.9f;
        };
    }

    private static void aura(LivingEntity le) {
        SorcererData d = le.hasData(ModAttachments.SORCERER)
            ? le.getData(ModAttachments.SORCERER) : null;
        float level = 0f;
        float power = 0.5f;
        int color = CePalette.of(d, le);
        boolean curse = le instanceof CursedSpirit;
        // Heavenly casters never count as users. A cursed spirit with no sorcerer data still
        // counts, with power starting at 0.
        boolean user = (d != null && !d.heavenly()
            && (d.hasTechnique() || d.maxCe() > 0f || curse))
            || (d == null && curse);
        if (user) {
            float target = 0f;
            if (d != null) {
                power = Flaunt.power(d);
                target = Math.max(0f, HandFlames.spendTarget(le.getId()));
            } else {
                power = 0f;
            }
            if (le instanceof CursedSpirit cs) {
                // Spirits billow by grade; aggressive ones heat up to at least 0.5.
                power = Math.max(power, cursePower(cs.kind()));
                if (cs.isAggressive()) {
                    target = Math.max(target, 0.5f);
                }
            }
            // A charging technique raises the heat with its progress.
            float charge = ChargeFx.progress(le.getId());
            if (charge >= 0f) {
                target = Math.max(target, 0.35f + 0.4f * Mth.clamp(charge, 0f, 1f));
            }
            float[] h = HEAT.computeIfAbsent(le.getId(), k -> new float[1]);
            HEAT_SEEN.add(le.getId());
            // Picks the slower rise or faster fall rate based on the direction of change.
            h[0] += (target - h[0]) * (target > h[0] ? HEAT_UP : HEAT_DOWN);
            if (h[0] < 0.01f && target <= 0f) {
                h[0] = 0f;
            }
            // Heat up to 0.08 gives no aura; above that it maps linearly up to HEAT_LEVEL. A heat
            // of 0.54 gives 0.8 * 0.5 = 0.4.
            level = HEAT_LEVEL * Mth.clamp((h[0] - 0.08f) / 0.92f, 0f, 1f);
            // Flaunting shows the full aura.
            if (HandFlames.flaunting(d)) {
                level = 1f;
            }
        }
        // An active reverse cursed technique glows pale and recolours the aura,
        // lingering for a short countdown after it stops.
        boolean healing = d != null && d.rctActive() && !d.heavenly();
        if (healing) {
            // Refreshed to 60 every tick while healing, so the pale glow lingers for about 60
            // ticks after healing stops.
            RCT_GLOW.put(le.getId(), 60);
        }
        Integer glow = RCT_GLOW.get(le.getId());
        if (glow != null) {
            if (healing) {
                // Only active healing raises the level; during the lingering countdown only the
                // colour changes.
                level = Math.max(level, RCT_LEVEL);
            }
            color = 0xF4F7FF; // pale near-white glow
            if (glow <= 1) {
                RCT_GLOW.remove(le.getId());
            } else {
                RCT_GLOW.put(le.getId(), glow - 1);
            }
        }
        // A timed override wins when it is stronger than the current level.
        Timed t = TIMED.get(le.getId());
        if (t != null) {
            // Strength is capped at 1, so an override never goes beyond HEAT_LEVEL.
            float tl = Math.min(1f, t.strength()) * HEAT_LEVEL;
            if (tl > level) {
                level = tl;
                color = t.color();
            }
        }
        // Users are passed on even at level 0.
        if (level > 0f || user) {
            // Users are sent even at level 0, presumably so VoxelAura can keep per-caster state,
            // while non-users only appear when an RCT or timed override lifts their level.
            VoxelAura.want(le, level, power, color);
        }
    }

    private static void killEyes(FxParticle[] g) {
        for (FxParticle p : g) {
            if (p != null) {
                p.kill();
            }
        }
    }

    private static void removeEyes(int id) {
        FxParticle[] g = EYE_GLOWS.remove(id);
        if (g != null) {
            killEyes(g);
        }
    }

    /**
     * World-space anchor of one eye ({@code side} -1 or 1) from the entity's
     * current view; null when the entity is gone or dead.
     */
    private static Vec3 eyeAt(int id, int side) {
        ClientLevel level = Minecraft.getInstance().level;
        Entity e = level == null ? null : level.getEntity(id);
        if (e instanceof LivingEntity le && le.isAlive()) {
            // Horizontal view basis; straight up or down falls back to +Z.
            Vec3 look = le.getViewVector(1f);
            Vec3 flat = new Vec3(look.x, 0.0, look.z);
            // Looking nearly straight up or down leaves a near-zero horizontal vector, which
            // cannot be normalized into a usable right axis.
            if (flat.lengthSqr() < 1e-4) {
                flat = new Vec3(0.0, 0.0, 1.0);
            }
            Vec3 right = flat.normalize().cross(new Vec3(0.0, 1.0, 0.0)).normalize();
            // Scaled against a 1.8-block-tall entity and clamped to 0.5..3, so tiny or huge models
            // keep sensible eye spacing.
            float scale = Mth.clamp(le.getBbHeight() / 1.8f, 0.5f, 3.0f);
            // Slightly above and in front of the eye position, scaled by size.
            Vec3 face = le.getEyePosition().add(0.0, 0.08 * scale, 0.0)
                .add(look.scale(0.26 * scale));
            return face.add(right.scale(side * 0.125 * scale));
        }
        return null;
    }

    /**
     * Keeps two glow particles on a non-player entity's eyes at strength
     * {@code g}, with occasional motes when strong. Returns 1 when the eyes
     * are shown, 0 otherwise.
     */
    private static int eyes(LivingEntity e, float g) {
        // Players never receive eye particles; any that exist are removed and the call uses no
        // budget.
        if (e instanceof Player) {
            removeEyes(e.getId());
            return 0;
        }
        float scale = Mth.clamp(e.getBbHeight() / 1.8f, 0.5f, 3.0f);
        int c = Emit.mix(0x4FA8FF, 0xDDF2FF, 0.5f * g);
        // Respawn both glows when either is missing or dead.
        FxParticle[] glows = EYE_GLOWS.get(e.getId());
        // Both particles are rebuilt together so the pair stays matched.
        if (glows == null || glows[0] == null || glows[1] == null
            || !glows[0].isAlive() || !glows[1].isAlive()) {
            if (glows != null) {
                killEyes(glows);
            }
            glows = new FxParticle[2];
            int id = e.getId();
            for (int i = 0; i < 2; i++) {
                int side = i == 0 ? -1 : 1;
                Vec3 at = eyeAt(id, side);
                if (at == null) {
                    // Returns without storing, so a half-built pair is not cached; a first glow
                    // already spawned is left in place, and a retry happens on the next tick.
                    return 0;
                }
                glows[i] = Emit.spawn(Emit.b(FxKind.GLOW).color(c)
                    .size(0.13f * scale).life(1).build(), at);
                if (glows[i] != null) {
                    // Follow the live eye anchor.
                    glows[i].sustain().follow(() -> eyeAt(id, side));
                }
            }
            EYE_GLOWS.put(e.getId(), glows);
        }
        for (FxParticle p : glows) {
            if (p != null) {
                // Alpha and size grow with the glow strength.
                p.sustainTo(0.5f + 0.5f * g, (0.05f + 0.08f * g) / 0.13f);
            }
        }
        // Occasional motes drifting off a strong glow.
        if (g > 0.75f && Emit.R.nextFloat() < 0.15f) {
            Vec3 p = eyeAt(e.getId(), Emit.R.nextBoolean() ? -1 : 1);
            if (p != null) {
                Emit.spawn(Emit.b(FxKind.MOTE).color(c)
                    .size(0.025f * scale, 0f).life(10).drag(0.9f).glowing().build(),
                    p, e.getViewVector(1f).scale(-0.02).add(0.0, 0.01, 0.0));
            }
        }
        return 1;
    }

    private AuraFx() {
    }
}
