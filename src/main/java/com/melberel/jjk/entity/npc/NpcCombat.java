package com.melberel.jjk.entity.npc;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.MobSorcery;
import com.melberel.jjk.ability.Taijutsu;
import com.melberel.jjk.ability.TheZone;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.gear.Gear;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.technique.higuruma.Gavel;
import com.melberel.jjk.util.FastRun;
import com.melberel.jjk.util.Scheduler;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Combo melee for sorcerer NPCs: weapon styles, swing timing, clashes, dodges and break-offs. */
public final class NpcCombat {

    private static final Identifier COMBO_DAMAGE = JJK.id("npc_combo_damage");

    /** Which combo he uses, depending on what he holds. `reach` is how far ahead of him the hits connect; `arc` is the
     * width in degrees of the strike that also catches others in front of him. */
    public enum Style {
        /**
         * Per style, the three arrays run in step, one entry per swing: length is the swing's
         * duration in steps, hit is the step on which it connects, mult scales attack damage for
         * that swing. The swing count is the array length, so FIST, SWORD and SPEAR have three
         * swings and AXE and HAMMER have two.
         */
        FIST("fist",    2.9, 0f,   new int[]{8, 9, 12},     new int[]{3, 3, 5},   new float[]{0.70F, 0.80F, 1.30F}, 12),
        SWORD("sword",  3.3, 110f, new int[]{10, 10, 14},   new int[]{4, 4, 7},   new float[]{0.85F, 0.85F, 1.30F}, 14),
        SPEAR("spear",  4.2, 30f,  new int[]{10, 10, 16},   new int[]{4, 4, 8},   new float[]{0.85F, 0.85F, 1.20F}, 14),
        AXE("axe",      3.3, 70f,  new int[]{14, 13},       new int[]{7, 6},      new float[]{1.30F, 1.00F}, 16),
        HAMMER("hammer",3.2, 90f,  new int[]{12, 16},       new int[]{6, 8},      new float[]{1.00F, 1.40F}, 16);

        public final String anim;
        public final double reach;
        public final float arc;
        final int[] length, hit;
        final float[] mult;
        final int recovery;

        Style(String anim, double reach, float arc, int[] length, int[] hit, float[] mult, int recovery) {
            this.anim = anim;
            this.reach = reach;
            this.arc = arc;
            this.length = length;
            this.hit = hit;
            this.mult = mult;
            this.recovery = recovery;
        }

        public int swings() {
            return length.length;
        }

        /** Animation names: {@code anim1}, {@code anim2}… */
        public String[] animations() {
            String[] out = new String[swings()];
            for (int i = 0; i < out.length; i++) out[i] = anim + (i + 1);
            return out;
        }
    }

    public static Style styleOf(SorcererNpc npc) {
        ItemStack held = npc.getMainHandItem();
        if (npc.kind() == NpcKind.KASHIMO) return Style.SPEAR;
        if (!npc.kind().playerShaped() || held.isEmpty() || held.is(Items.BOW)) return Style.FIST;
        if (held.is(Gear.MEI_MEI_AXE.get())) return Style.AXE;
        if (held.is(Gear.MIWA_KATANA.get())) return Style.SWORD;
        if (held.is(Gavel.GAVEL.get())) return Style.HAMMER;
        if (held.is(Items.MACE)) return Style.HAMMER;
        if (held.is(ItemTags.AXES)) return Style.AXE;
        if (held.is(ItemTags.SWORDS)) return Style.SWORD;
        String id = BuiltInRegistries.ITEM.getKey(held.getItem()).getPath();
        if (id.endsWith("spear") || id.equals("trident")) return Style.SPEAR;
        return Style.FIST;
    }

    private final SorcererNpc npc;
    private Style style = Style.FIST;
    /** Which swing of the combo we're in, or -1 between them. */
    private int swing = -1;
    private int tick;
    private int cooldown = 10;
    /** Whether the combo may chain past the current swing. */
    private boolean chainOn;
    private int sidestep;
    private int dodgeCooldown = 40;
    private boolean sawSwing;

    /** Tick until which he keeps breaking off. */
    private int breakUntil;
    /** The way round he's moving while he does it. */
    private int breakDir = 1;
    /** Set by a break: one burst back in is owed once it ends. */
    private boolean burstOwed;

    NpcCombat(SorcererNpc npc) {
        this.npc = npc;
    }

    public boolean swinging() {
        return swing >= 0;
    }

    /** True while the current swing has not yet reached its hit tick. */
    public boolean windingUp() {
        return swing >= 0 && tick < style.hit[swing];
    }

    /** Ticks until the current swing connects, or -1 if no hit is pending. */
    public int ticksToHit() {
        return swing >= 0 && tick <= style.hit[swing] ? style.hit[swing] - tick : -1;
    }

    public void begin(int index) {
        style = styleOf(npc);
        // The index is clamped to the current style's swings, since the style is re-read from the
        // held item here and may have fewer swings than the caller expected.
        swing = Mth.clamp(index, 0, style.swings() - 1);
        tick = 0;
        chainOn = index == 0;       // only a combo started from the first swing chains
        // The animation name is 1-based, so swing 0 plays "fist1", matching animations().
        npc.triggerAnim("action", style.anim + (swing + 1));
        whoosh();
    }

    boolean ready() {
        return swing < 0 && cooldown <= 0;
    }

    /** Toji's combat pace multiplier. */
    public static final float TOJI_PACE = 1.5F;

    /** Per-fighter tick scale for combat pacing; everyone else at ×1.0. */
    public static float pace(NpcKind kind) {
        // MAKI and MAKI_AWAKENED both run at 1.4; every other kind but TOJI steps once per tick.
        return kind == NpcKind.TOJI ? TOJI_PACE
                : kind == NpcKind.MAKI_AWAKENED ? 1.4F
                : kind == NpcKind.MAKI ? 1.4F
                : 1.0F;
    }

    private float paceCarry;

    /** Advances his attack by `pace` steps per vanilla tick, carrying the fractional remainder to the next tick. Between
     * swings only the cooldown runs down. */
    void tick(@Nullable LivingEntity target) {
        if (swing < 0) {
            // The carry is cleared between combos so a leftover fraction cannot make the next
            // combo's first tick take an extra step.
            paceCarry = 0;
            if (cooldown > 0) cooldown--;
            return;
        }
        paceCarry += pace(npc.kind());
        // At pace 1.5 the steps per tick alternate 1, 2, 1, 2. The swing check stops stepping as
        // soon as a step ends or interrupts the combo inside the same tick.
        while (paceCarry >= 1F && swing >= 0) {
            paceCarry -= 1F;
            step(target);
        }
    }

    /** One step of his attack: lands the hit on its tick, then chains into the next swing or ends the combo. */
    private void step(@Nullable LivingEntity target) {
        tick++;
        // The hit fires only when tick equals the hit step exactly, so each swing lands at most
        // once even with several steps per tick.
        if (tick == style.hit[swing] && npc.level() instanceof ServerLevel level) land(level, target, swing);

        // land() can end this swing through a clash, as bladeClash calls interrupt on the other
        // side, or clashNow can reach back here, so swing must be checked again before indexing
        // style arrays.
        if (swing < 0) return; // the swing was interrupted

        if (tick >= style.length[swing]) {
            // The chain needs the combo to have started from swing 0, a next swing to exist, a
            // live target within reach + 1.2, and an 85% roll. Failing any of these ends the
            // combo.
            boolean more = chainOn && swing + 1 < style.swings()
                    && target != null && target.isAlive()
                    && npc.distanceTo(target) < style.reach + 1.2
                    && npc.getRandom().nextFloat() < 0.85F;
            if (more) {
                swing++;
                tick = 0;
                npc.triggerAnim("action", style.anim + (swing + 1));
                whoosh();
            } else {
                swing = -1;
                /* Faster fighters recover sooner after a combo. */
                float speedup = npc.kind().tojiLike() ? 0.4F
                        : npc.kind() == NpcKind.MAKI ? 0.45F
                        : npc.kind().heavenly || npc.kind() == NpcKind.NAOYA ? 0.6F
                        : npc.kind().isBoss() ? 0.8F : 1f;
                /* Sometimes sidestep after a combo instead of stepping straight back in. */
                if (npc.getRandom().nextInt(3) == 0) sidestep = (npc.getRandom().nextBoolean() ? 1 : -1) * (6 + npc.getRandom().nextInt(6));
                // Example: a sword's recovery 14 plus a roll of 0 to 7 gives 14 to 21 ticks; with
                // a tojiLike speedup of 0.4 that rounds to 6 to 8.
                cooldown = Math.round((style.recovery + npc.getRandom().nextInt(8)) * speedup);
                // A break-off can follow only a finished combo, not an interrupted one, and only
                // for choreographed fighters, with the tempo's chance.
                if (target != null && choreographed(target)
                        && npc.getRandom().nextFloat() < Tempo.of(npc.kind()).breakChance) {
                    disengage(target);
                }
            }
        }
    }

    private void whoosh() {
        float pitch = style == Style.HAMMER || style == Style.AXE ? 0.6F
                : style == Style.FIST ? 1.3F : 0.9F;
        npc.playSound(SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.5F, pitch + npc.getRandom().nextFloat() * 0.2F);
        // The swing-side flag alternates by swing parity, so consecutive swings come from opposite
        // sides.
        Fx.punchSwing(npc, swing % 2 == 0, style == Style.FIST ? 0.8F : 1.0F, style != Style.FIST);
    }

    private void land(ServerLevel level, @Nullable LivingEntity target, int index) {
        /* If the target's strike meets this one, the blows clash instead of landing: sparks, both pushed apart, and the
         * other fighter's swing is interrupted. */
        if (target != null && clashes(target)) {
            // Sword against sword takes its own clash path and skips the generic sparks and push.
            if (style == Style.SWORD && target instanceof SorcererNpc npc2 && styleOf(npc2) == Style.SWORD) {
                bladeClash(level, npc2);
                return;
            }
            Vec3 mid = npc.position().add(target.position()).scale(0.5).add(0, npc.getBbHeight() * 0.6, 0);
            Fx.spawn(level, ParticleTypes.ELECTRIC_SPARK, mid, 14, 0.15, 0.25);
            Fx.spawn(level, ParticleTypes.CRIT, mid, 10, 0.2, 0.3);
            Fx.sound(level, mid, SoundEvents.ANVIL_LAND, 0.5F, 1.6F);
            Fx.sound(level, mid, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 0.8F, 0.8F);
            // Only the horizontal part of the separation is used. If both stand at the same spot,
            // normalize yields a zero vector and neither is pushed sideways.
            Vec3 away = npc.position().subtract(target.position()).multiply(1, 0, 1).normalize().scale(0.55);
            npc.push(away.x, 0.12, away.z);
            target.push(-away.x, 0.12, -away.z);
            // needsSync is set after the push so the velocity change reaches clients.
            npc.needsSync = true;
            target.needsSync = true;
            if (target instanceof SorcererNpc npc2) npc2.combat().interrupt();
            /* Armed fighters play the parry; the other side does too if it is armed. */
            if (style != Style.FIST) {
                npc.castAnim("jj_parry", false);
                if (target instanceof SorcererNpc npc3 && npc3.combat().style != Style.FIST)
                    npc3.castAnim("jj_parry", false);
                else if (target instanceof ServerPlayer sp && !sp.getMainHandItem().isEmpty())
                    Anim.play(sp, "jj_parry");
            }
            return;
        }

        float mult = style.mult[index];
        boolean finisher = index == style.swings() - 1;
        /* The spear's finisher sweeps a wide arc and reaches a little further. */
        float arc = style == Style.SPEAR && !finisher ? style.arc : style == Style.SPEAR ? 200f : style.arc;
        double reach = style.reach + (finisher && style == Style.SPEAR ? 0.4 : 0.0);

        Vec3 eye = npc.position().add(0, npc.getBbHeight() * 0.6, 0);
        Vec3 look = Vec3.directionFromRotation(0, npc.getYRot());

        boolean any = false;
        // The main target gets 0.6 extra reach and at least a 70° cone, so FIST, whose arc is 0,
        // can still hit it while hitting nothing else.
        if (target != null && target.isAlive() && inReach(target, look, reach + 0.6, Math.max(arc, 70))) {
            hit(level, target, mult, finisher);
            any = true;
        }

        /* Everything else the arc covers. */
        if (arc > 0) {
            // Bystanders are filtered to entities this NPC hunts, excluding the target (already
            // handled) and creative players. They take 65% of the swing's multiplier and never the
            // finisher knockback.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    npc.getBoundingBox().inflate(reach),
                    e -> e != npc && e != target && e.isAlive()
                            && NpcRelations.hunts(npc, e)
                            && !(e instanceof Player p && p.isCreative()))) {
                if (!inReach(e, look, reach, arc)) continue;
                hit(level, e, mult * 0.65F, false);
                any = true;
            }
        }

        // The effect point is capped at 2.2 blocks ahead, so long-reach spears don't place sounds
        // past the visible swing.
        Vec3 at = eye.add(look.scale(Math.min(reach, 2.2)));
        switch (style) {
            /* Fists only make an impact sound when they connect. */
            case FIST -> {
                if (any) Fx.sound(level, at, finisher
                        ? SoundEvents.PLAYER_ATTACK_KNOCKBACK : SoundEvents.PLAYER_ATTACK_STRONG,
                        0.8F, npc.kind() == NpcKind.PANDA || npc.kind() == NpcKind.TODO ? 0.7F : 1.1F);
            }
            case SWORD, AXE -> {
                Fx.spawn(level, ParticleTypes.SWEEP_ATTACK, at, finisher ? 2 : 1, 0.2, 0.0);
                Fx.sound(level, at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8F, style == Style.AXE ? 0.7F : 1.0F);
            }
            case SPEAR -> {
                Fx.line(level, ParticleTypes.CRIT, eye, eye.add(look.scale(reach)), 6, 0.01F);
                if (finisher) Fx.spawn(level, ParticleTypes.SWEEP_ATTACK, at, 2, 0.4, 0.0);
                Fx.sound(level, at, SoundEvents.TRIDENT_THROW.value(), 0.6F, 1.2F);
            }
            case HAMMER -> {
                if (finisher) {
                    Fx.spawn(level, ParticleTypes.EXPLOSION, npc.position().add(look.scale(1.8)), 1, 0.0, 0.0);
                    Fx.sound(level, at, SoundEvents.MACE_SMASH_GROUND, 1.0F, 0.9F);
                } else {
                    Fx.sound(level, at, SoundEvents.MACE_SMASH_AIR, 0.8F, 1.1F);
                }
            }
        }
    }

    /** How far each fighter flash-steps away after a blade clash. */
    static final double CLASH_STEP = 1.8;

    /* Sword against sword: a big clash effect, both fighters parry, then both flash-step apart. */
    private void bladeClash(ServerLevel level, SorcererNpc o) {
        Vec3 mid = npc.position().add(o.position()).scale(0.5).add(0, npc.getBbHeight() * 0.62, 0);
        Vec3 across = o.position().subtract(npc.position()).horizontal();
        // If the fighters overlap, the slash direction falls back to this NPC's facing instead of
        // normalizing a near-zero vector.
        across = across.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0, npc.getYRot()) : across.normalize();

        Sfx.play(level, mid, Taijutsu.BLADE_CLASH, 1.4F);
        Fx.slash(level, mid, across, 40f, 0xFFFFFF, 1.3F, 7);
        Fx.slash(level, mid, across.scale(-1), -40f, 0xFFF6DC, 1.3F, 7);
        Fx.flare(level, mid, 0xFFF2C0, 1.6F, 5);
        Vec3 up = new Vec3(0, 1, 0);
        Fx.sparks(level, mid, up, 0xFFD27A, 26, 0.55F, 1.0F);
        Fx.sparks(level, mid, across.cross(up), 0xFFFFFF, 12, 0.45F, 0.5F);
        Fx.spawn(level, ParticleTypes.ELECTRIC_SPARK, mid, 18, 0.15, 0.3);
        Fx.spawn(level, ParticleTypes.CRIT, mid, 12, 0.2, 0.35);
        Fx.flash(level, mid, 0xFFFFFF, 1.5F, 3);
        Fx.light(level, mid, 0xFFE0A0, 6F, 4);
        npc.castAnim("jj_parry", false);
        o.castAnim("jj_parry", false);

        // Both combos end here: chainOn stops this fighter chaining past the current swing, and
        // interrupt cancels the other's swing.
        chainOn = false;
        o.combat().interrupt();
        // The flash-steps wait 4 ticks, presumably so the parry animations show first. The
        // direction is recomputed then because positions may have moved, and each side is checked
        // for still being alive.
        Scheduler.later(4, () -> {
            Vec3 away = npc.position().subtract(o.position()).horizontal();
            away = away.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0, npc.getYRot()).scale(-1) : away.normalize();
            if (npc.isAlive()) TheZone.flashStep(npc, away, CLASH_STEP);
            if (o.isAlive()) TheZone.flashStep(o, away.scale(-1), CLASH_STEP);
        });
        for (ServerPlayer sp : level.players()) {
            // 256 is 16 squared, so the screen kick reaches players within 16 blocks of the clash.
            if (sp.distanceToSqr(mid) < 256) Fx.kick(sp, 20);
        }
        bladeClashes++;
        if (Boolean.getBoolean("jjk.autotest")) JJK.LOGGER.info("[NpcCombat] blade clash: {} vs {}", npc.kind().id, o.kind().id);
    }

    public static int bladeClashes;

    public static void clashNow(SorcererNpc a, SorcererNpc b) {
        if (a.level() instanceof ServerLevel level) a.combat().bladeClash(level, b);
    }

    /** Cuts the current swing short, with a short cooldown. */
    public void interrupt() {
        if (swing >= 0) {
            swing = -1;
            cooldown = 8;
        }
    }

    /** Chance that a sword fighter parries an idle, facing sword fighter. */
    static final float SWORD_PARRY = 0.2F;

    /** Does this strike meet the target's own? Only in reach, and not every time. */
    private boolean clashes(LivingEntity target) {
        if (npc.distanceTo(target) > style.reach + 0.5) return false;
        // Forty percent of the time a clash is ruled out before any other check.
        if (npc.getRandom().nextFloat() > 0.6F) return false; // not every cross is caught
        if (target instanceof SorcererNpc npc2) {
            /* His hit lands this tick or the next. */
            if (Math.abs(npc2.combat().ticksToHit()) <= 1 && npc2.combat().ticksToHit() >= 0) return true;
            /* Or he holds a sword too, isn't swinging, can be seen and is facing this fighter. */
            if (style == Style.SWORD && styleOf(npc2) == Style.SWORD && !npc2.combat().swinging()
                    && npc.getRandom().nextFloat() < SWORD_PARRY && npc.hasLineOfSight(npc2)
                    && Vec3.directionFromRotation(0, npc2.getYRot())
                            .dot(npc.position().subtract(npc2.position()).horizontal().normalize()) > 0.3) return true;
            return false;
        }
        /* Anyone else clashes early in their own swing. */
        return target.isSwinging() && target.getSwingAnimation(0) < 0.35F;
    }

    void react(@Nullable LivingEntity target) {
        if (dodgeCooldown > 0) dodgeCooldown--;
        /* Only heavenly fighters dodge, and not against players. */
        if (!npc.kind().heavenly || target instanceof Player) {
            // sawSwing is kept current on every early exit, so a swing already in progress is not
            // mistaken for a new one later.
            if (target != null) sawSwing = target.isSwinging();
            return;
        }

        if (target == null || swing >= 0 || dodgeCooldown > 0 || !npc.onGround() || npc.distanceTo(target) > 3.6) {
            if (target != null) sawSwing = target.isSwinging();
            return;
        }
        /* The tell: a sorcerer's wind-up, or anyone else's swing just starting. */
        boolean sw = target.isSwinging();
        // A sorcerer's tell lasts his whole wind-up, while anyone else's is only the first tick
        // their swing starts.
        boolean tell = target instanceof SorcererNpc o ? o.combat().windingUp() : sw && !sawSwing;
        sawSwing = sw;
        if (!tell) return;
        // The heavenly branch always applies here, since non-heavenly fighters already returned
        // above, so chance starts at 0.45 and is capped at 0.6 when choreographed.
        float chance = npc.kind().heavenly ? 0.45F : npc.kind().isBoss() ? 0.3F : 0.18F;
        if (choreographed(target)) chance = Math.min(0.6F, chance + 0.17F);
        // The cooldown is set before the roll, so a failed dodge still waits 30 to 59 ticks before
        // the next try.
        dodgeCooldown = 30 + npc.getRandom().nextInt(30);
        if (npc.getRandom().nextFloat() > chance) return;
        /* Either a sidestep across his line, or a straight backstep. */
        Vec3 away = npc.position().subtract(target.position()).multiply(1, 0, 1).normalize();
        boolean left = npc.getRandom().nextBoolean();
        Vec3 side = new Vec3(-away.z, 0, away.x).scale(left ? 1 : -1);
        boolean sideways = npc.getRandom().nextBoolean();
        Vec3 dir = sideways ? side.scale(0.55).add(away.scale(0.15)) : away.scale(0.6);
        npc.setDeltaMovement(dir.x, 0.22, dir.z);
        npc.needsSync = true;
        npc.playSound(SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.35F, 1.5F);
        npc.gesture(sideways ? (left ? "b13_dodge_l" : "b13_dodge_r") : "b13_backstep");
        dodges++;
    }

    public int dodges;

    /** How a fighter breaks off and spaces himself, derived from his range personality. */
    record Tempo(float breakChance, int breakMin, int breakRand, double spacing) {
        static Tempo of(NpcKind k) {
            return switch (NpcPersonality.range(k)) {
                case RUSH -> new Tempo(0.35F, 14, 18, 4.2);
                case RANGED -> new Tempo(0.7F, 30, 30, 7.0);
                case MIXED -> new Tempo(0.55F, 22, 24, 5.2);
            };
        }
    }

    /** Whether he fights this target with break-offs: a named, player-shaped fighter who doesn't run around or toy with
     * it, and holds no restraint toward it. */
    boolean choreographed(LivingEntity target) {
        NpcKind k = npc.kind();
        if (k.isGeneric() || !k.playerShaped() || k.tojiLike() || NpcPersonality.runsAround(k) || npc.personality().toying())
            return false;
        if (!npc.hasData(ModAttachments.SORCERER)) return false;
        return MobSorcery.restraint(npc, npc.getData(ModAttachments.SORCERER), target) == 0;
    }

    /** Is he currently breaking off from the exchange? */
    public boolean breaking() {
        return npc.tickCount < breakUntil;
    }

    public int breaks;

    /** Breaks off after a combo: backs away, then circles until the break ends, with a burst back in owed. */
    void disengage(LivingEntity target) {
        Tempo tp = Tempo.of(npc.kind());
        // The break lasts breakMin to breakMin + breakRand ticks inclusive. For example, RUSH
        // gives 14 to 32.
        breakUntil = npc.tickCount + tp.breakMin + npc.getRandom().nextInt(tp.breakRand + 1);
        breakDir = npc.getRandom().nextBoolean() ? 1 : -1;
        burstOwed = true;
        breaks++;
        // The break, its direction and the owed burst are set even when airborne; only the hop
        // back needs ground.
        if (!npc.onGround()) return;
        Vec3 away = npc.position().subtract(target.position()).horizontal();
        // If the fighters overlap, the hop falls back to +X so the direction is never zero.
        if (away.lengthSqr() < 1.0E-4) away = new Vec3(1, 0, 0);
        away = away.normalize();
        /* Bosses and heavenly fighters sometimes step away sideways instead of hopping straight back. */
        if ((npc.kind().isBoss() || npc.kind().heavenly) && npc.getRandom().nextBoolean()) {
            NpcMove.stepAway(npc, target, tp.spacing - 0.5, npc.getRandom().nextInt(3) - 1, false);
        } else {
            npc.setDeltaMovement(away.x * 0.62, 0.30, away.z * 0.62);
            npc.needsSync = true;
        }
        npc.gesture("b13_backstep");
        if (npc.getRandom().nextInt(4) == 0)
            Scheduler.later(10, () -> {
                // The gesture runs only if he is still alive and breaking off 10 ticks later and
                // has kept the same target.
                if (npc.isAlive() && breaking() && npc.getTarget() == target) NpcGestures.perform(npc, target);
            });
    }

    /** After a break ends, one dash back in, if the target is in range and in sight. The owed burst is spent either way. */
    boolean burst(LivingEntity target, double dist) {
        if (!burstOwed || breaking()) return false;
        // The burst is spent before the range and sight checks, so a break ends in at most one
        // dash attempt.
        burstOwed = false;
        if (!npc.onGround() || dist < 3.2 || dist > 10) return false;
        if (!npc.getSensing().hasLineOfSight(target)) return false;
        Vec3 to = target.position().subtract(npc.position()).horizontal().normalize();
        npc.getNavigation().stop();
        npc.setDeltaMovement(to.x * 0.95, 0.14, to.z * 0.95);
        npc.needsSync = true;
        npc.gesture("b13_burst");
        if (npc.level() instanceof ServerLevel level) Sfx.play(level, npc.position(), FastRun.DASH, 0.7F);
        bursts++;
        return true;
    }
    public int bursts;

    /** Circles the target at the tempo's spacing while breaking off. */
    void circle(LivingEntity target, double speed) {
        Vec3 rel = npc.position().subtract(target.position()).horizontal();
        if (rel.lengthSqr() < 1.0E-4) rel = new Vec3(1, 0, 0);
        double r = Tempo.of(npc.kind()).spacing;
        // Aiming 0.5 radians (about 29°) ahead of his current bearing around the target makes him
        // orbit in breakDir's sense.
        double a = Math.atan2(rel.z, rel.x) + breakDir * 0.5;
        Vec3 to = target.position().add(Math.cos(a) * r, 0, Math.sin(a) * r);
        // He repaths only every 5 ticks, so navigation is not restarted each tick.
        if (npc.tickCount % 5 == 0) npc.getNavigation().moveTo(to.x, to.y, to.z, speed * 0.85);
        /* Every so often he turns the other way round. */
        if (npc.tickCount % 30 == 0 && npc.getRandom().nextInt(4) == 0) breakDir = -breakDir;
    }

    /** One tick of the after-combo sidestep: strafe while it runs out. */
    boolean repositioning() {
        if (sidestep == 0) return false;
        npc.getMoveControl().strafe(0, sidestep > 0 ? 0.5F : -0.5F);
        // The sidestep counts toward zero from either sign, one tick per call, strafing the sign's
        // way.
        sidestep += sidestep > 0 ? -1 : 1;
        return true;
    }

    private boolean inReach(LivingEntity e, Vec3 look, double reach, float arc) {
        Vec3 to = e.position().subtract(npc.position());
        // Flat distance is measured to the target's near edge, so wide mobs are reached sooner.
        double flat = Math.sqrt(to.x * to.x + to.z * to.z) - e.getBbWidth() * 0.5;
        if (flat > reach) return false;
        if (Math.abs(to.y) > 2.5 + e.getBbHeight()) return false;
        // Inside 0.8 blocks the facing check is skipped, so anything that close is hit whatever
        // the arc.
        if (flat < 0.8) return true;
        double cos = (to.x * look.x + to.z * look.z) / Math.max(1e-6, Math.sqrt(to.x * to.x + to.z * to.z));
        // Cones narrower than 20° are widened to 20°, and the test is against half the arc on each
        // side of his facing.
        return cos >= Math.cos(Math.toRadians(Math.max(20, arc) / 2));
    }

    private void hit(ServerLevel level, LivingEntity e, float mult, boolean finisher) {
        /* Scale attack damage by this swing's multiplier for this one hit only. */
        AttributeInstance dmg = npc.getAttribute(Attributes.ATTACK_DAMAGE);
        // The modifier is ADD_MULTIPLIED_TOTAL with mult - 1, so a 1.30 finisher adds 30% to total
        // attack damage. It reuses one id, so it replaces rather than stacks.
        if (dmg != null) dmg.addOrUpdateTransientModifier(new AttributeModifier(COMBO_DAMAGE, mult - 1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        try {
            npc.meleeHit(level, e);
            npc.gorillaBlow(level, e, finisher);
        } finally {
            // The modifier is removed in finally so a failing hit cannot leave the boost on later
            // attacks.
            if (dmg != null) dmg.removeModifier(COMBO_DAMAGE);
        }
        /* The finisher knocks the target back. */
        if (finisher) {
            Vec3 push = e.position().subtract(npc.position()).multiply(1, 0, 1).normalize().scale(0.5);
            e.push(push.x, 0.18, push.z);
            e.needsSync = true;
        }
    }

    /** Chases the target and starts combos once in reach. */
    public static final class MeleeGoal extends Goal {
        private final SorcererNpc npc;
        private final double speed;
        private int repath;

        public MeleeGoal(SorcererNpc npc, double speed) {
            this.npc = npc;
            this.speed = speed;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity t = npc.getTarget();
            /* Not against a target in lava, not while he's airborne by choice, and a bow holder only up close. */
            if (t == null || !t.isAlive() || t.isInLava() || npc.isAirborneByChoice()
                    || (npc.holdsBow() && npc.distanceTo(t) > 3.5)) return false;
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            // A swing already under way is allowed to finish even after canUse stops holding.
            return canUse() || npc.combat().swinging();
        }

        @Override
        public void start() {
            repath = 0;
        }

        @Override
        public void stop() {
            npc.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            LivingEntity t = npc.getTarget();
            NpcCombat c = npc.combat();
            if (t == null) return;
            npc.getLookControl().setLookAt(t, 30, 30);

            double dist = npc.distanceTo(t);
            if (npc.kind().tojiLike() && npc.tojiDash(t, dist)) return;

            Style st = NpcCombat.styleOf(npc);
            boolean swinging = c.swinging();

            if (swinging) {
                /* Turn toward the target while swinging. */
                float yaw = (float)(Mth.atan2(t.getZ() - npc.getZ(), t.getX() - npc.getX()) * Mth.RAD_TO_DEG) - 90f;
                npc.setYRot(Mth.approachDegrees(npc.getYRot(), yaw, 20f));
                npc.yBodyRot = npc.getYRot();
                if (dist > st.reach * 0.7) {
                    /* Keep closing at a slower pace mid-swing. */
                    double sp = speed * (npc.kind().tojiLike() ? 0.8 : 0.45);
                    // Mid-swing, repath counts down and the current path is retargeted only every
                    // 3 ticks or once navigation is done.
                    if (--repath > 0 && !npc.getNavigation().isDone()) {
                        npc.getNavigation().setSpeedModifier(sp);   // retune the live path instead of discarding it
                    } else {
                        repath = 3;
                        npc.getNavigation().moveTo(t, sp);
                    }
                } else {
                    npc.getNavigation().stop();
                }
                return;
            }

            if (c.breaking()) {
                c.circle(t, speed);
                return;
            }
            if (c.burst(t, dist)) return;
            /* In melee range, finish the after-combo sidestep first. */
            if (dist <= st.reach + 1.5 && c.repositioning()) return;

            // He closes until within 75% of reach, but may start a combo out to reach + 0.3, so
            // approaching and attacking overlap.
            if (dist > st.reach * 0.75) {
                if (--repath <= 0) {
                    repath = 4 + npc.getRandom().nextInt(5);
                    npc.getNavigation().moveTo(t, speed);
                }
            } else {
                npc.getNavigation().stop();
            }

            if (c.ready() && dist <= st.reach + 0.3 && npc.getSensing().hasLineOfSight(t)
                    && !npc.personality().holdingBack() && !npc.personality().backingOff()
                    && !npc.personality().letOpeningGo()) {
                c.begin(0);
            }
        }
    }
}
