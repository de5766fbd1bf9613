package com.melberel.jjk.technique.tenshadows;

import com.melberel.jjk.JJK;
import com.melberel.jjk.ability.CursedFlight;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.Passive;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.divergentfist.Oomph;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Hits;
import com.melberel.jjk.util.Scheduler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.wolf.WolfSoundVariant;
import net.minecraft.world.entity.animal.wolf.WolfSoundVariants;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class TenShadowsTechnique extends CursedTechnique {

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Called when an owned shikigami dies - starts the re-summon cooldown of its move.
     */
    public static void shikigamiDied(Shikigami s) {
        LivingEntity o = s.owner();
        if (o == null || !o.hasData(ModAttachments.SORCERER)) return;
        String move = switch (s.kind()) {
            case DIVINE_DOG_WHITE, DIVINE_DOG_BLACK -> "divine_dogs";
            case DIVINE_DOG_TOTALITY -> "totality";
            case NUE -> "nue";
            case RABBIT_ESCAPE ->
                    // Only once the last rabbit is gone.
                    live(o, ShikigamiKind.RABBIT_ESCAPE).isEmpty() ? "rabbit_escape" : null;
            case TOAD -> "toad";
            case GREAT_SERPENT -> "great_serpent";
            case MAX_ELEPHANT -> "max_elephant";
            // Kinds outside this technique map to no move and leave cooldowns untouched.
            default -> null;
        };
        SorcererData d = o.getData(ModAttachments.SORCERER);
        // A holder without the ten_shadows technique gets no cooldown, even for a known kind.
        CursedTechnique t = d.hasTechnique("ten_shadows") ? TechniqueRegistry.get("ten_shadows") : null;
        Move m = t != null && move != null ? t.move(move) : null;
        if (m == null) return;
        String key = MoveRef.of(t, m).key();
        // Players rest for as long as the shikigami stood; NPCs for the move's own cooldown.
        int stood = o instanceof Player ? s.tickCount : m.cooldown();
        // The resting time is the standing time plus 2400 ticks, never shortening a cooldown
        // already running; a player's dog that stood 600 ticks rests 3000 ticks, or 150 s.
        d.setCooldown(key, Math.max(d.cooldown(key), stood + 2400));
        // Only a carrier nue's death also locks the nue flight passive, for a fixed 2400 ticks.
        if (s.kind() == ShikigamiKind.NUE && s.isCarrier()) Passive.cooldown(o, "nue_flight", 2400);
        JJK.devLog("[TenShadows] {} destroyed - {} rests {} s",
                s.kind().displayName, move, d.cooldown(key) / 20);
    }

    /** The floor point beneath {@code near}, or {@code fallback} when none is within reach. */
    static Vec3 spot(ServerLevel level, Vec3 near, Vec3 fallback) {
        // The surface search starts one block above the point and reaches 6 blocks.
        BlockPos top = Destruction.surface(level, BlockPos.containing(near).above(), 6);
        if (top == null) return fallback;
        BlockPos stand = top.above();
        // Both the feet block and the head block must be free of collision, or the shikigami would
        // appear inside a wall.
        if (!level.getBlockState(stand).getCollisionShape(level, stand).isEmpty()
                || !level.getBlockState(stand.above()).getCollisionShape(level, stand.above()).isEmpty())
            return fallback;
        return Vec3.atBottomCenterOf(stand);
    }

    /** A flat horizontal direction - falls back to +Z for a vertical look. */
    static Vec3 flat(Vec3 v) {
        Vec3 h = new Vec3(v.x, 0, v.z);
        // Below a squared length of 1.0e-4 the look is treated as straight up or down, which would
        // not normalize.
        return h.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : h.normalize();
    }

    /** Yaw to face from {@code from} toward {@code to}, degrees. */
    static float yawTo(Vec3 from, Vec3 to) {
        // atan2 measures from +X, while a yaw of 0 faces +Z; the minus 90 moves it to the yaw
        // convention.
        return (float) (Math.atan2(to.z - from.z, to.x - from.x) * 180.0 / Math.PI) - 90f;
    }

    /**
     * Shikigami attacks go out in the summoner's name, or the shikigami's own without one.
     */
    static DamageSource src(Shikigami s, ServerLevel level, ResourceKey<DamageType> type) {
        LivingEntity o = s.owner();
        // With no owner the shikigami is both the direct and the causing entity.
        return ModDamage.source(level, type, s, o != null ? o : s);
    }

    /** Living entities near {@code center} that may be struck - everyone but the shikigami and its owner. */
    static List<LivingEntity> foes(Shikigami s, ServerLevel level, Vec3 center, double radius) {
        LivingEntity o = s.owner();
        List<LivingEntity> list = new ArrayList<>(
                Aim.around(level, center, radius, o != null ? o : s));
        // The copy into a new list lets this removal change it.
        list.remove(s);
        return list;
    }

    /** One shadow blow: technique damage, dealt without invulnerability frames. */
    static void hit(Shikigami s, ServerLevel level, LivingEntity e, float amount) {
        // Frames are cleared first so quick blows from several shikigami all land.
        Hits.noFrames(e);
        Aim.hurt(e, src(s, level, ModDamage.TECHNIQUE), amount);
    }

    /** An adult wolf sound from the given set, or the baby growl when the set is missing. */
    private static Holder<SoundEvent> wolf(WolfSoundVariants.SoundSet set, boolean growl) {
        WolfSoundVariant v = SoundEvents.WOLF_SOUNDS.get(set);
        if (v == null) return SoundEvents.WOLF_GROWL_BABY;
        return growl ? v.adultSounds().growlSound() : v.adultSounds().ambientSound();
    }

    /** Half the height of an entity. */
    private static Vec3 mid(Entity e) {
        return e.position().add(0, e.getBbHeight() * 0.5, 0);
    }

    private static List<ServerPlayer> playersNear(ServerLevel level, Vec3 at, double radius) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players())
            if (p.position().distanceTo(at) < radius) out.add(p);
        return out;
    }

    /** A slam that breaks the ground - crater, debris, stagger on everything standing near. */
    static void slam(Shikigami s, ServerLevel level, Vec3 at, double radius, float damage, float blast) {
        LivingEntity o = s.owner();
        Entity credit = o != null ? o : s;
        // The impact size grows with the radius, 0.5 + 0.45 per block, capped at 3.0; a radius of
        // 4 gives 2.3.
        Fx.impact(level, at.add(0, 0.2, 0), UP, 0x8A7AFF, (float) Math.min(3.0, 0.5 + radius * 0.45));
        ShadowFx.splash(level, at, radius * 0.4, (int) (10 + radius * 4), 0.45f);
        // The crater is a little under half the slam radius, with a depth of at least 1.
        Destruction.crater(level, at, radius * 0.48, Math.max(1, radius * 0.24));
        Destruction.debris(level, at, radius, (int) (radius * 3), 0.45, 0.8);
        // Without a positive blast the slam breaks nothing through an explosion.
        if (blast > 0) Destruction.explode(credit, at, blast * 0.8f, false);
        Sfx.play(level, at, Oomph.THUD, (float) Math.min(2.5, 0.6 + radius * 0.3), 0.8f);
        for (LivingEntity e : foes(s, level, at.add(0, 0.5, 0), radius)) {
            hit(s, level, e, damage);
            Aim.knockFrom(e, at, 0.9 + radius * 0.1, 0.55);
            Oomph.stagger(e, 1.4f);
        }
    }

    // -------------------------------------------------------------- shadow behaviours ---

    /** Every shadow drips its substance and splashes apart when gone. */
    static class ShadowBehavior implements Shikigami.Behavior {
        @Override
        public void tick(Shikigami s, ServerLevel level) {
            ShikigamiKind k = s.kind();
            // Big kinds drip every 5 ticks and others every 9.
            if (s.tickCount % (k.big() ? 5 : 9) == 0) {
                RandomSource r = s.getRandom();
                Vec3 at = s.position().add((r.nextDouble() - 0.5) * k.width,
                        k.height * (0.3 + r.nextDouble() * 0.6), (r.nextDouble() - 0.5) * k.width);
                Fx.one(level, ShadowFx.drip(), at, Vec3.ZERO);
            }
        }

        @Override
        public void onGone(Shikigami s, ServerLevel level, @Nullable LivingEntity killer) {
            ShadowFx.splash(level, s.position(), s.getBbWidth() * 0.5, (int) (10 + s.getBbWidth() * 8), 0.35f);
            Fx.one(level, ShadowFx.mist(0.6f + s.getBbWidth() * 0.4f, 30), mid(s), Vec3.ZERO);
        }
    }

    // ------------------------------------------------------------------- divine dogs ----

    /**
     * The divine dogs - a white and a black dog at the caster's flanks. A player's recast
     * melts them both.
     */
    private static void divineDogs(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        List<Shikigami> out = owned(c, ShikigamiKind.DIVINE_DOG_WHITE, ShikigamiKind.DIVINE_DOG_BLACK);
        // A recast with the dogs out never summons a second pair; only a player melts them, an
        // NPC's recast does nothing.
        if (!out.isEmpty()) {
            if (!ctx.isPlayer()) return;
            for (Shikigami s : out) melt(level, s);
            return;
        }
        npcRest(ctx);
        Vec3 look = flat(ctx.look());
        // Look is flat and nonzero, so crossing it with UP gives a horizontal side vector that can
        // be normalized.
        Vec3 side = look.cross(UP).normalize();
        for (int i = 0; i < 2; i++) {
            boolean white = i == 0;
            ShikigamiKind kind = white ? ShikigamiKind.DIVINE_DOG_WHITE : ShikigamiKind.DIVINE_DOG_BLACK;
            // The white dog stands 1.4 blocks to one side and the black dog to the other, both 1.2
            // blocks ahead.
            Vec3 near = c.position().add(look.scale(1.2)).add(side.scale(white ? 1.4 : -1.4));
            call(ctx, kind, spot(level, near, c.position()),
                    // NPC dogs stay for a shorter while.
                    ctx.isPlayer() ? 2400 : 900, new DogBehavior(), 8 + i * 2, dog -> {
                // The call's arrival - eyes flare toward where their master looks.
                Vec3 eyes = dog.position().add(flat(ctx.look()).scale(dog.getBbWidth() * 0.5))
                        .add(0, dog.getBbHeight() * 0.8, 0);
                Fx.flare(level, eyes, white ? 0xFFFFFF : 0x8A7AFF, 0.45f, 8);
                Oomph.groundKick(level, dog.position(), white ? 0xF0F0FF : 0x8A7AFF, 0.8f);
                Fx.sound(level, dog.position(), SoundEvents.WOLF_SHAKE, 0.8f, white ? 1.1f : 0.9f);
            }, 400);
        }
        Sfx.play(level, c.position(), DOG_CALL, 1.2f);
    }

    static class DogBehavior extends ShadowBehavior {
        @Override
        public void tick(Shikigami s, ServerLevel level) {
            super.tick(s, level);
            LivingEntity t = s.getTarget();
            // A lunge when a mark is within pounce range and footing is good.
            if (t != null && t.isAlive() && s.specialCooldown == 0 && s.onGround()) {
                double d = s.distanceTo(t);
                if (d > 3.5 && d < 12) {
                    Vec3 dir = flat(t.position().subtract(s.position()));
                    Aim.push(s, new Vec3(dir.x * 1.1, 0.45, dir.z * 1.1));
                    Fx.sound(level, s.position(), wolf(WolfSoundVariants.SoundSet.ANGRY, true), 1.0f, 1.1f);
                    Sfx.play(level, s.position(), Sfx.WHOOSH, 0.5f, 1.3f);
                    ShadowFx.splash(level, s.position(), 0.4, 8, 0.25f);
                    Oomph.groundKick(level, s.position(), 0x8A7AFF, 0.6f);
                    Fx.streaks(level, s.position().add(0, 0.6, 0),
                            s.position().add(dir.scale(3.5)).add(0, 0.9, 0), 0x6A5AC8, 5);
                    // 50 to 79 ticks pass between lunges, so two dogs do not lunge in step.
                    s.specialCooldown = 50 + s.getRandom().nextInt(30);
                }
            }
            // Occasional menacing bark.
            if (s.getRandom().nextInt(200) == 0)
                Fx.sound(level, s.position(), wolf(WolfSoundVariants.SoundSet.CLASSIC, false), 0.7f, 1.0f);
        }

        @Override
        public void onAttack(Shikigami s, ServerLevel level, LivingEntity target) {
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1));
            hit(s, level, target, 1.5f * pow(s));
            Vec3 at = target.position().add(0, target.getBbHeight() * 0.6, 0);
            // Raised-claw slash across the bite's line.
            Vec3 dir = target.position().subtract(s.position());
            boolean white = s.kind() == ShikigamiKind.DIVINE_DOG_WHITE;
            // When the target stands on the dog, UP stands in for the slash direction, which could
            // not be normalized.
            Fx.slash(level, at, dir.lengthSqr() < 1.0e-4 ? UP : dir, 90f,
                    white ? 0xF0F0FF : 0x8A7AFF, 0.55f, 5);
            Fx.burst(level, Fx.blood(1f), at, 8, 0.2f);
            Sfx.play(level, at, BITE, 0.8f, white ? 1.15f : 0.95f);
            Aim.knockFrom(target, s.position(), 0.3, 0.1);
            Oomph.hit(s, target, dir, white ? 0xF0F0FF : 0x8A7AFF, 0.6f, false);
        }
    }

    // ----------------------------------------------------------------------- nue ----

    /**
     * Nue - the thunder bird. A player's recast sends it off.
     */
    private static void nue(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        List<Shikigami> out = nues(c);
        if (!out.isEmpty()) {
            // An NPC never melts its nue; a carrier is left alone, and without a target nothing
            // changes.
            if (!ctx.isPlayer()) {
                // NPC recast: redirect to fresh prey instead of melting.
                LivingEntity t = ctx.target(400);
                for (Shikigami s : out) if (!s.isCarrier() && t != null) s.hunt(t);
                return;
            }
            for (Shikigami s : out) {
                if (s.isCarrier()) {
                    // The rider is let down with a soft landing before the carrier melts, so they
                    // do not fall.
                    if (c.getVehicle() == s) {
                        c.stopRiding();
                        CursedFlight.softLanding(c, 200);
                    }
                    // Dismounting may already have removed the carrier; melting it again is
                    // skipped.
                    if (!s.isRemoved()) melt(level, s);
                } else melt(level, s);
            }
            return;
        }
        npcRest(ctx);
        // Rises from a shadow pool just behind the caster.
        Vec3 back = flat(ctx.look()).scale(1.0);
        Vec3 ground = spot(level, c.position().subtract(back), c.position());
        Vec3 hover = c.position().add(0, 2.5, 0).subtract(back);
        // The nue appears at the ground pool and is raised to the hover point behind the caster.
        Shikigami s = Shikigami.summon(ShikigamiKind.NUE, c, ground,
                ctx.isPlayer() ? 1200 : 600, new NueBehavior());
        empower(s, ctx.power());
        // A short delay of 18 ticks before its first climb lets it finish rising first.
        s.specialCooldown = 18;
        LivingEntity t = ctx.target(400);
        if (t != null) s.hunt(t);
        ShadowFx.pool(level, ground, 2.0, 28, true);
        ShadowFx.emergeFrom(level, s, ground.subtract(0, s.getBbHeight() + 0.2, 0), hover, ground.y,
                14, false, () -> {
                Fx.sparks(level, hover.add(0, s.getBbHeight() * 0.7, 0), Vec3.ZERO, 0xBFD8FF, 10, 0.3f, 1.0f);
                Fx.glow(level, hover.add(0, s.getBbHeight() * 0.7, 0), 0xBFD8FF, 1.1f, 10);
                Sfx.play(level, hover, NUE_CRY, 1.2f);
            });
    }

    static class NueBehavior extends ShadowBehavior {
        @Override
        public void tick(Shikigami s, ServerLevel level) {
            super.tick(s, level);
            if (s.tickCount % 12 == 0)
                Fx.sparks(level, s.position().add(0, s.getBbHeight() * 0.7, 0), Vec3.ZERO, 0xBFD8FF, 2, 0.15f, 1.0f);
            LivingEntity t = s.getTarget();
            // state: phase 0 = climb to 8 above the mark, 1 = charge, 2 = strike dive.
            int phase = s.state.getIntOr("phase", 0);
            // Losing the mark resets the dive to the climb, so a new mark never starts mid-charge
            // or mid-strike.
            if (t == null || !t.isAlive()) {
                s.state.putInt("phase", 0);
                return;
            }
            // The phase timer is read before the switch and written back after it, so every branch
            // that moves to a new phase also resets it.
            int pt = s.state.getIntOr("pt", 0) + 1;
            switch (phase) {
                case 0 -> { // climb
                    // While resting after a strike, the phase timer is held at zero so the 60-tick
                    // and 400-tick limits count from the end of the rest.
                    if (s.specialCooldown > 0) { pt = 0; break; }
                    Vec3 above = t.position().add(0, 8, 0);
                    Vec3 d = above.subtract(s.position());
                    s.getNavigation().stop();
                    // Charge once above the mark, after 60 ticks within 24 blocks of it, or after 400 ticks.
                    if (d.length() < 2.5 || (pt > 60 && d.length() < 24) || pt > 400) {
                        phase = 1; pt = 0;
                    } else Aim.push(s, d.normalize().scale(Math.min(d.length() > 24 ? 2.2 : 0.9, 0.3 + d.length() * 0.1)));
                }
                case 1 -> { // charge
                    s.getNavigation().stop();
                    // The nue hangs still while charging, so the ring under the mark and the arcs
                    // stay where they were placed.
                    s.setDeltaMovement(Vec3.ZERO);
                    Vec3 at = s.position().add(0, s.getBbHeight() * 0.7, 0);
                    if (pt == 1) {
                        s.playSpecial();
                        Sfx.play(level, at, NUE_CHARGE, 1.2f);
                        Fx.gather(level, at, 0xBFD8FF, 2.8, 18, 11);
                        Fx.one(level, Fx.particle(FxKind.RING).color(0xBFD8FF).size(2.75f, 0.3f).life(12)
                                .flat(UP).easeIn().hold().build(), t.position().add(0, 0.08, 0), Vec3.ZERO);
                    }
                    if (pt % 3 == 0) {
                        RandomSource r = s.getRandom();
                        Fx.lightning(level, at, at.add(r.nextGaussian() * 1.4, -0.8 - r.nextDouble(),
                                r.nextGaussian() * 1.4), 0xBFD8FF, 0.4f, false);
                    }
                    // The charge lasts 11 ticks, and arcs are drawn on ticks 3, 6 and 9.
                    if (pt >= 11) {
                        phase = 2; pt = 0;
                        // Release - the diving bolt begins.
                        Sfx.play(level, at, Sfx.WHOOSH, 1.2f, 0.8f);
                        Fx.sound(level, at, SoundEvents.PHANTOM_SWOOP, 1.6f, 1.2f);
                    }
                }
                default -> { // strike
                    Vec3 aimAt = t.position().add(0, t.getBbHeight() * 0.5, 0);
                    Vec3 d = aimAt.subtract(s.position());
                    s.getNavigation().stop();
                    Vec3 before = s.position();
                    Aim.push(s, d.normalize().scale(1.6));
                    Fx.streaks(level, before.add(0, s.getBbHeight() * 0.7, 0),
                            before.add(d.normalize().scale(2.5)).add(0, s.getBbHeight() * 0.7, 0), 0xBFD8FF, 3);
                    // The dive ends at 2.4 blocks from the mark's middle, or after 25 ticks if the
                    // mark keeps away, so a miss still strikes.
                    if (d.length() < 2.4 || pt > 25) {
                        nueStrike(s, level, t);
                        phase = 0; pt = 0;
                        // 70 ticks of rest before the next climb may begin.
                        s.specialCooldown = 70;
                        Aim.push(s, new Vec3(0, 0.9, 0)); // pulling back up
                    }
                }
            }
            s.state.putInt("phase", phase);
            s.state.putInt("pt", pt);
        }

        @Override
        public void onAttack(Shikigami s, ServerLevel level, LivingEntity target) {
            hit(s, level, target, 2.0f * pow(s));
            Fx.sparks(level, mid(target), Vec3.ZERO, 0xBFD8FF, 8, 0.3f, 1.0f);
            Fx.sound(level, target.position(), SoundEvents.PHANTOM_BITE, 1.0f, 0.8f);
        }
    }

    /** The thunder arrives: bolt from the sky, shockwave, shock to everything near. */
    static void nueStrike(Shikigami s, ServerLevel level, LivingEntity t) {
        Vec3 at = t.position();
        Vec3 mid = mid(t);
        // The bolt - from the sky to the nue, then from the nue to the ground.
        Fx.lightning(level, at.add(0, 14, 0), s.position().add(0, s.getBbHeight() * 0.7, 0), 0xBFD8FF, 1.2f, false);
        Fx.lightning(level, s.position().add(0, s.getBbHeight() * 0.7, 0), at.add(0, 0.1, 0), 0xBFD8FF, 0.8f, false);
        Fx.impact(level, at.add(0, 0.3, 0), UP, 0xBFD8FF, 1.3f);
        Fx.one(level, Fx.particle(FxKind.SHOCKWAVE).color(0x0A0A14).size(0.3f, 2.4f).life(18)
                .flat(UP).easeOut().dark().build(), at.add(0, 0.06, 0), Vec3.ZERO);
        Sfx.play(level, at, NUE_STRIKE, 1.8f);
        Sfx.play(level, at, Oomph.THUD, 1.2f, 0.9f);
        Oomph.groundKick(level, at, 0xBFD8FF, 1.8f);
        // The ground settles 5 ticks after the kick rather than at the same moment.
        Scheduler.later(5, () -> Oomph.settle(level, at, 1.4f));
        // The owner's hit-stop is limited to 32 blocks of the mark, so a player far away is not
        // frozen by a strike out of view.
        if (s.owner() instanceof ServerPlayer op && op.distanceTo(t) < 32)
            Fx.hitStop(op, 2, 40);

        float dmg = 10f * pow(s);
        List<LivingEntity> hitList = foes(s, level, mid, 2.5);
        // The mark is always struck unless it is an ally of the owner, even when it stands outside
        // the 2.5 radius around its middle.
        if (!hitList.contains(t) && !Aim.isAlly(t, s.owner())) hitList.add(t);
        for (LivingEntity e : hitList) {
            hit(s, level, e, dmg);
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 3));
            Aim.knockFrom(e, s.position(), 0.5, 0.3);
            Oomph.stagger(e, 1.5f);
        }
    }
}
