package com.melberel.jjk.technique.tenshadows;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.fx.Anim;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Destruction;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.util.Stun;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.wolf.WolfSoundVariants;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class TenShadowsTechnique extends CursedTechnique {

    private static final Vec3 UP = new Vec3(0, 1, 0);
    static final Sfx.Cue MAHO_HEART = Sfx.cue("ten_shadows_maho_heart",
            Sfx.layer(SoundEvents.WARDEN_HEARTBEAT, 1.5f, 0.6f),
            Sfx.layer(SoundEvents.WARDEN_ATTACK_IMPACT, 0.5f, 0.8f));

    static class ElephantBehavior extends ShadowBehavior {
        @Override
        public void tick(Shikigami s, ServerLevel level) {
            super.tick(s, level);
            // dropping from the sky: force a fast fall and land with an impact
            if (s.state.getBooleanOr("falling", false)) {
                Vec3 v = s.getDeltaMovement();
                // Horizontal speed is halved each tick and downward speed is held to at least 1.6
                // blocks per tick, so the drop stays near vertical.
                s.setDeltaMovement(v.x * 0.5, Math.min(v.y, -1.6), v.z * 0.5);
                Fx.one(level, ShadowFx.droplet(0.1f, 20), s.position().add(0, s.getBbHeight() + 0.3, 0),
                        new Vec3(0, 0.2, 0));
                Fx.spawn(level, ParticleTypes.FALLING_WATER, s.position().add(0, 1, 0), 3, 1.2, 0.0);
                if (s.tickCount % 3 == 0) {
                    Fx.streaks(level, s.position().add(0, 4, 0), s.position().add(0, 9, 0), 6970056, 3);
                }
                // The fall ends on ground, in water, or after 80 ticks, so the elephant cannot
                // hang in the air forever; the impact always follows the end of the fall.
                if (s.onGround() || s.isInWater() || s.tickCount > 80) {
                    s.state.putBoolean("falling", false);
                    TenShadowsTechnique.elephantImpact(s, level);
                }
                // While falling, the spray below is skipped.
                return;
            }
            LivingEntity t = s.getTarget();
            if (t != null && t.isAlive() && s.specialCooldown == 0 && s.distanceTo(t) < 12.0f) {
                TenShadowsTechnique.spray(s, level, t);
                s.specialCooldown = 60;
            }
        }

        @Override
        public void onAttack(Shikigami s, ServerLevel level, LivingEntity target) {
            TenShadowsTechnique.slam(s, level, target.position(), 2.5, 6.0f * TenShadowsTechnique.pow(s), 0.0f);
            Fx.ring(level, ParticleTypes.SPLASH, target.position().add(0, 0.3, 0), TenShadowsTechnique.UP, 2.0, 20,
                    0.3f);
        }
    }

    /** Water jet from the elephant's trunk toward the target. */
    static void spray(Shikigami s, ServerLevel level, LivingEntity t) {
        s.playSpecial();
        Vec3 trunk = s.position().add(0, s.getBbHeight() * 0.7, 0)
                .add(flat(t.position().subtract(s.position())).scale(s.getBbWidth() * 0.6));
        Vec3 dir = mid(t).subtract(trunk).normalize();
        // The jet is drawn one block past the target's middle but never longer than the 12-block
        // hit line below.
        Vec3 end = trunk.add(dir.scale(Math.min(12.0, trunk.distanceTo(mid(t)) + 1.0)));
        Fx.beam(level, trunk, end, 9423871, 0.3f, 6);
        Fx.streaks(level, trunk, end, 16777215, 10);
        Fx.cone(level, ParticleTypes.SPLASH, trunk, dir, 0.12f, 30, 1.2f);
        Fx.impact(level, end, dir.scale(-1), 9423871, 0.8f);
        Sfx.play(level, trunk, SPRAY, 1.4f);
        for (LivingEntity e : Aim.along(level, trunk, trunk.add(dir.scale(12.0)), 1.2,
                s.owner() != null ? s.owner() : s)) {
            if (e == s) {
                continue;
            }
            hit(s, level, e, 5.0f * pow(s));
            e.clearFire();
            Aim.knockFrom(e, trunk, 1.6, 0.4);
        }
    }

    static void elephantImpact(Shikigami s, ServerLevel level) {
        float p = pow(s);
        Vec3 at = s.position();
        // Impact radius scales with power; at power 1 it is 6.5, so foes within 8.5 blocks are hit
        // and players within 26 blocks feel the hit-stop.
        double r = 4.0 + 2.5 * p;
        LivingEntity o = s.owner();
        Entity credit = o != null ? o : s;
        s.playSpecial();
        Destruction.crater(level, at, r * 0.8, (2.0f + p) * 0.8);
        Destruction.explode(credit, at, (4.0f + 2.0f * p) * 0.8f, false);
        Destruction.debris(level, at, r + 2.0, 30, 0.9, 1.1);
        Fx.shockwave(level, at.add(0, 0.2, 0), UP, 9423871, r * 1.8, 18);
        Fx.one(level,
                Fx.particle(FxKind.SHOCKWAVE).color(460044).size(0.5f, (float) (r * 1.5 / 0.86)).life(22).flat(UP)
                .easeOut().dark().build(), at.add(0, 0.1, 0), Vec3.ZERO);
        ShadowFx.splash(level, at, r * 0.4, 40, 0.6f);
        Sfx.play(level, at, ELEPHANT_SLAM, 3.0f);
        for (ServerPlayer pl : playersNear(level, at, r * 4.0)) {
            Fx.hitStop(pl, 4, 85);
        }
        for (LivingEntity e : foes(s, level, at.add(0, 1, 0), r + 2.0)) {
            hit(s, level, e, 25.0f * p);
            Aim.knockFrom(e, at, 1.4, 0.9);
        }
        // The torrent starts 6 ticks after the impact and reuses the same centre, radius and
        // power.
        Scheduler.later(6, () -> torrent(s, level, at, r, p));
    }

    /** An expanding ring of water that pushes everything outward for two seconds. */
    static void torrent(Shikigami s, ServerLevel level, Vec3 at, double r, float p) {
        LivingEntity o = s.owner();
        Entity exclude = o != null ? o : s;
        double max = r + 8.0;
        Sfx.play(level, at, TORRENT, 3.0f);
        Fx.pillar(level, ParticleTypes.SPLASH, at, 2.0, 8.0, 80);
        Fx.one(level,
                Fx.particle(FxKind.SHOCKWAVE).color(16777215).to(9423871).size(2.3255813f, (float) (max / 0.86))
                .life(40).flat(UP).build(), at.add(0, 0.5, 0), Vec3.ZERO);
        Scheduler.repeat(40, i -> {
            // The wave front grows linearly from 2 blocks at i = 0 to r + 8 at i = 39; with r =
            // 6.5 it reaches 14.5.
            double wave = 2.0 + (max - 2.0) * i / 39.0;
            if (i % 2 == 0) {
                Fx.ring(level, ParticleTypes.SPLASH, at.add(0, 0.6, 0), UP, wave, (int) (wave * 3.0), 0.25f);
            }
            if (i % 4 == 0) {
                Fx.ring(level, ParticleTypes.FALLING_WATER, at.add(0, 1.4, 0), UP, wave, (int) (wave * 2.0), 0.1f);
            }
            if (i % 10 == 0) {
                Fx.sound(level, at, SoundEvents.GENERIC_SPLASH, 2.2f, 0.6f + i * 0.01f);
            }
            if (i % 3 == 0) {
                Fx.ring(level, ParticleTypes.SPLASH, at.add(0, 0.15, 0), UP, Math.max(1.0, wave - 1.2),
                        (int) (wave * 2.0), 0.18f);
            }
            // Entities up to 1.5 blocks ahead of the front are gathered, and the check below drops
            // those more than 3 blocks behind it, so only a moving band is pushed.
            for (LivingEntity e : Aim.around(level, at, wave + 1.5, exclude)) {
                if (e == s) {
                    continue;
                }
                double d = Math.sqrt(e.position().subtract(at).horizontalDistanceSqr());
                // only the band near the wave front is pushed
                if (d < wave - 3.0) {
                    continue;
                }
                Aim.knockFrom(e, at, 0.9, 0.25);
                e.clearFire();
                // Damage lands only every 10 ticks, four hits over the two seconds, while the push
                // applies every tick.
                if (i % 10 == 0) {
                    hit(s, level, e, 3.0f * p);
                }
            }
            return true;
        });
    }

    private static void totality(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        // A second cast while Totality is out recalls it instead of summoning again.
        if (recalled(ctx, ShikigamiKind.DIVINE_DOG_TOTALITY)) {
            return;
        }
        npcRest(ctx);
        // Only one Totality per caster; if one is alive, nothing happens.
        if (!live(c, ShikigamiKind.DIVINE_DOG_TOTALITY).isEmpty()) {
            return;
        }
        Vec3 pos = spot(level, c.position().add(flat(ctx.look()).scale(2.2)), c.position());
        // both divine dogs sink into the shadow and merge into Totality
        for (Shikigami dog : owned(c, ShikigamiKind.DIVINE_DOG_WHITE, ShikigamiKind.DIVINE_DOG_BLACK)) {
            Fx.streaks(level, mid(dog), pos.add(0, 1, 0),
                    dog.kind() == ShikigamiKind.DIVINE_DOG_WHITE ? 15790335 : 9075455, 10);
            ShadowFx.sink(level, dog, 6, dog::dismiss);
        }
        Fx.gather(level, pos.add(0, 1, 0), 15790335, 3.5, 20, 14);
        Fx.gather(level, pos.add(0, 1, 0), 9075455, 3.5, 16, 14);
        // Players keep Totality for 2400 ticks, other casters for half that.
        call(ctx, ShikigamiKind.DIVINE_DOG_TOTALITY, pos, ctx.isPlayer() ? 2400 : 1200, new TotalityBehavior(), 16,
                s -> {
            s.playSpecial();
            Sfx.play(level, pos, TOTALITY_ROAR, 2.2f);
            Fx.shockwave(level, pos.add(0, 0.15, 0), UP, 9075455, 6.0, 16);
            ShadowFx.splash(level, pos, 1.2, 30, 0.5f);
            Fx.punchNear(level, pos, 18.0, 0.5f);
        }, 400.0);
    }

    static class TotalityBehavior extends ShadowBehavior {
        @Override
        public void tick(Shikigami s, ServerLevel level) {
            super.tick(s, level);
            TenShadowsTechnique.pounceTick(s, level, 5.0, 18.0, 1.4, 4.0, 18.0f, 0.0f, 80);
            if (s.getRandom().nextInt(240) == 0) {
                Fx.sound(level, s.position(), TenShadowsTechnique.wolf(WolfSoundVariants.SoundSet.BIG, true), 1.5f,
                        0.6f);
            }
        }

        @Override
        public void onAttack(Shikigami s, ServerLevel level, LivingEntity target) {
            float p = TenShadowsTechnique.pow(s);
            Vec3 at = TenShadowsTechnique.mid(target);
            Vec3 dir = target.position().subtract(s.position());
            for (int k = -1; k <= 1; k++) {
                // A target standing exactly on Totality would give a zero direction, so the slash
                // falls back to pointing up.
                Fx.slash(level, at.add(0, k * 0.3, 0), dir.lengthSqr() < 0.0001 ? TenShadowsTechnique.UP : dir,
                        25.0f + k * 8, 15262964, 1.1f, 6);
            }
            Fx.burst(level, Fx.blood(1.2f), at, 12, 0.3f);
            Sfx.play(level, at, Sfx.SLASH, 1.2f, 0.7f);
            for (LivingEntity e : TenShadowsTechnique.foes(s, level, at, 2.8)) {
                TenShadowsTechnique.hit(s, level, e, 6.0f * p);
                e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 2));
                Aim.knockFrom(e, s.position(), 0.8, 0.3);
            }
        }
    }

    /** Leaps at a target between min and max blocks away and slams down on landing. */
    static void pounceTick(Shikigami s, ServerLevel level, double min, double max, double speed, double radius,
            float damage, float blast, int cooldown) {
        if (s.state.getBooleanOr("pounce", false)) {
            // pounce_t counts airborne ticks; the first four are ignored so the leap is not read
            // as a landing before it lifts off.
            int pt = s.state.getIntOr("pounce_t", 0) + 1;
            s.state.putInt("pounce_t", pt);
            if (pt % 2 == 0) {
                Fx.one(level, ShadowFx.drip(), mid(s), s.getDeltaMovement().scale(0.3));
            }
            if (pt > 4 && s.onGround()) {
                s.state.putBoolean("pounce", false);
                slam(s, level, s.position(), radius, damage * pow(s), blast);
                s.specialCooldown = cooldown;
            } else if (pt > 80) {
                s.state.putBoolean("pounce", false);
            }
            return;
        }
        LivingEntity t = s.getTarget();
        if (t != null && t.isAlive() && s.specialCooldown <= 0 && s.onGround()) {
            double d = s.distanceTo(t);
            // Written as negations so a NaN distance still passes; the leap happens only between
            // min and max inclusive.
            if (!(d < min) && !(d > max)) {
                Vec3 dir = flat(t.position().subtract(s.position()));
                // Horizontal speed grows with distance but is held to speed; at 10 blocks it is
                // 0.4 + 0.9 = 1.3, and the lift is 0.75 + 0.15 = 0.9.
                double v = Math.min(speed, 0.4 + d * 0.09);
                Aim.push(s, new Vec3(dir.x * v, 0.75 + d * 0.015, dir.z * v));
                s.getNavigation().stop();
                s.playSpecial();
                s.state.putBoolean("pounce", true);
                s.state.putInt("pounce_t", 0);
                ShadowFx.splash(level, s.position(), s.getBbWidth() * 0.5, 16, 0.35f);
                Fx.sound(level, s.position(), SoundEvents.RAVAGER_STEP, 2.0f, 0.6f);
                Sfx.play(level, s.position(), Sfx.WHOOSH, 1.0f, 0.6f);
            }
        }
    }

    // summoner UUID -> summoned Mahoraga UUID (null while the chant is still running)
    private static final Map<UUID, UUID> CALLED = new HashMap<>();
    // summoner UUID -> game time until which the summoner is held in place
    private static final Map<UUID, Long> HELD = new HashMap<>();
    static final int BERSERK_TICKS = 2400;
    static final int ADAPT_EVERY = 300;
    static final double GROW_PER_TURN = 0.08;
    static final double GROW_MAX = 0.48;
    public static final int FLASH_CD = 70;
    static final String HUNTS_SUMMONER = "hunts_summoner";
    public static final String GARDEN_ID = "chimera_shadow_garden";

    /** Whether this entity's Mahoraga summoning is in progress or its Mahoraga is still alive. */
    public static boolean mahoragaHolds(LivingEntity e) {
        // The key is checked with containsKey first because a present key with a null value means
        // the chant is still running, while get alone could not tell that apart from no entry.
        if (!CALLED.containsKey(e.getUUID())) {
            return false;
        }
        UUID id = CALLED.get(e.getUUID());
        if (id == null) {
            return true;
        }
        // The Mahoraga may have crossed into another dimension, so every loaded level is searched
        // by UUID before the entry is treated as gone.
        if (e.level() instanceof ServerLevel sl) {
            for (ServerLevel l : sl.getServer().getAllLevels()) {
                if (l.getEntity(id) instanceof Shikigami s && s.isAlive()) {
                    return true;
                }
            }
        }
        // Reached only when no living Mahoraga was found, so a stale entry is dropped here and the
        // summoner can call again.
        CALLED.remove(e.getUUID());
        return false;
    }

    private static void mahoraga(MoveContext ctx) {
        LivingEntity c = ctx.caster();
        ServerLevel level = ctx.level();
        if (mahoragaHolds(c)) {
            return;
        }
        LivingEntity target = ctx.target(48.0);
        if (target == null) {
            return;
        }
        SorcererData d = ctx.data();
        // Summoning drains all cursed energy unless the caster has an unlimited supply.
        if (!d.infiniteCe()) {
            d.setCe(0.0f);
        }
        // A null value marks a chant in progress, so mahoragaHolds returns true and a second cast
        // is refused before any Mahoraga exists; it is replaced by the Mahoraga's UUID once it
        // spawns.
        CALLED.put(c.getUUID(), null);
        // held through the 70-tick chant plus the emergence
        HELD.put(c.getUUID(), level.getGameTime() + 70L + 26L);
        Stun.apply(c, 96);
        c.setDeltaMovement(Vec3.ZERO);
        Vec3 pos = spot(level, c.position().add(flat(target.position().subtract(c.position())).scale(5.0)),
                c.position());
        float power = ctx.power();
        Scheduler.repeat(70, i -> {
            // If the caster dies mid-chant, both entries are cleared and returning false stops the
            // repeat, so spawnMahoraga is never reached.
            if (!c.isAlive()) {
                CALLED.remove(c.getUUID());
                HELD.remove(c.getUUID());
                return false;
            }
            // Chant progress from 0 toward 1; it lowers the wheel from 10 to 7 blocks and raises
            // heartbeat volume and screen shake as the summoning nears.
            double k = i / 70.0;
            String line = switch (i) {
                case 0 -> "With this treasure, I summon...";
                case 22 -> "Eight-Handled Sword...";
                case 40 -> "Divergent S\u012bla...";
                case 56 -> "Divine General...";
                default -> null;
            };
            if (line != null) {
                for (ServerPlayer p : playersNear(level, pos, 48.0)) {
                    Fx.actionBar(p, line, 15262938);
                }
            }
            if (i % 6 == 0) {
                // The wheel radius grows from 1.5 to 3.8 over the first 24 ticks, then stays
                // there; at i = 12 it is 1.5 + 2.3 * 0.5 = 2.65.
                float r = (float) (1.5 + 2.3 * Math.min(1.0, i / 24.0));
                ShadowFx.wheel(level, pos.add(0, 10.0 - 3.0 * k, 0), r, 8, (float) (i * 0.02), 0.02f, 15257728,
                        true);
            }
            if (i == 0) {
                ShadowFx.pool(level, pos, 3.8, 96, true);
                Fx.glyphs(level, pos.add(0, 0.05, 0), 15257728, 4.3, 16, 70);
                Sfx.play(level, pos, MAHO_BELL, 3.0f);
            }
            if (i == 24) {
                Sfx.play(level, pos, MAHO_BELL, 3.5f, 0.9f);
            }
            if (i == 48) {
                Sfx.play(level, pos, MAHO_BELL, 4.0f, 0.8f);
            }
            if (i == 12 || i == 34 || i == 52 || i == 60 || i == 65) {
                Sfx.play(level, pos, MAHO_HEART, 1.6f + (float) k * 1.4f);
            }
            if (i % 10 == 5) {
                Fx.gather(level, pos.add(0, 1.2, 0), 15262938, 7.0, 18, 16);
            }
            if (i % 4 == 0) {
                Fx.disc(level,
                        Fx.particle(FxKind.MOTE).color(460044).size(0.1f, 0.03f).life(30).gravity(-0.12f).drag(0.96f)
                        .dark().build(), pos.add(0, 0.1, 0), 3.4, 5, 0.0f);
                Fx.one(level, ShadowFx.rimRipple(4.2, 16, 4864168), pos.add(0, 0.08, 0), Vec3.ZERO);
            }
            if (i % 10 == 0) {
                for (ServerPlayer p : playersNear(level, pos, 32.0)) {
                    Fx.shake(p, 12, 0.08f + 0.4f * (float) k);
                }
            }
            if (i == 30) {
                Fx.dustWave(level, pos, 7.0, 10);
            }
            if (i == 54 && c instanceof ServerPlayer sp) {
                Anim.play(sp, "ts_mahoraga_rise");
            }
            if (i == 62) {
                Sfx.play(level, pos, Sfx.CHARGE_START, 2.2f, 0.5f);
            }
            // The last iteration of the 70-tick repeat, so the spawn lands exactly at the end of
            // the chant.
            if (i == 69) {
                spawnMahoraga(c, level, pos, power, target);
            }
            return true;
        });
    }

    static void spawnMahoraga(LivingEntity c, ServerLevel level, Vec3 pos, float power, @Nullable LivingEntity target) {
        // Checked again because the chant could finish on the same tick the caster dies; without a
        // summoner, no Mahoraga is made and the call slot is freed.
        if (!c.isAlive()) {
            CALLED.remove(c.getUUID());
            return;
        }
        // a Mahoraga locked onto a living target has no time limit
        boolean locked = target != null && target.isAlive();
        Shikigami s = Shikigami.summon(ShikigamiKind.MAHORAGA, level, null, pos, locked ? 0 : 2400,
                new MahoragaBehavior());
        empower(s, power, 0.8 + 0.25 * power, 0.7 + 0.3 * power);
        s.state.putString("summoner", c.getStringUUID());
        s.specialCooldown = 40;
        s.state.putInt("combo_cd", 60);
        // From here on mahoragaHolds tracks this entity's life rather than the chant.
        CALLED.put(c.getUUID(), s.getUUID());
        if (locked) {
            s.state.putString("lock", target.getStringUUID());
            s.lockOn(target);
            AttributeInstance range = s.getAttribute(Attributes.FOLLOW_RANGE);
            if (range != null) {
                range.setBaseValue(96.0);
            }
        }
        ShadowFx.geyser(level, pos, 2.5, 70, 1.2f);
        Fx.flash(level, pos.add(0, 2, 0), 15262938, 4.0f, 14);
        Fx.shockwave(level, pos.add(0, 0.2, 0), UP, 15262938, 14.0, 22);
        Scheduler.later(3, () -> Fx.shockwave(level, pos.add(0, 0.3, 0), UP, 15257728, 22.0, 26));
        Sfx.play(level, pos, MAHO_REVEAL, 4.0f);
        for (ServerPlayer p : playersNear(level, pos, 64.0)) {
            Fx.hitStop(p, 5, 90);
            Fx.chroma(p, 16, 80);
            Fx.shake(p, 30, 0.8f);
            Fx.rumble(p, 100, 20);
        }
        ShadowFx.emerge(level, s, pos, 26, true, () -> {
            s.playSpecial();
            Vec3 head = wheelPos(s);
            ShadowFx.wheelTurn(level, head, 1.4, 12, true);
            Sfx.play(level, head, WHEEL_TURN, 2.5f);
            Fx.sound(level, pos, SoundEvents.WARDEN_ROAR, 3.0f, 0.5f);
            Fx.punchNear(level, pos, 32.0, 0.7f);
            // The summoner is released once the emergence ends, even if the hold time has not
            // fully run out.
            HELD.remove(c.getUUID());
            // A locked Mahoraga keeps its target and never turns on its summoner.
            if (s.lockedOn() != null) {
                return;
            }
            wildTarget(s, level);
            // with nothing else to fight, it turns on its summoner
            if (s.getTarget() == null && c.isAlive()
                    && (!(c instanceof Player player) || !player.isCreative() && !player.isSpectator())) {
                s.setTarget(c);
            }
        });
    }

    public static Shikigami spawnWildMahoraga(ServerLevel level, Vec3 pos) {
        return Shikigami.summon(ShikigamiKind.MAHORAGA, level, null, pos, 2400, new MahoragaBehavior());
    }

    public static Shikigami.Behavior mahoragaBehavior() {
        return new MahoragaBehavior();
    }

    /** Where the wheel sits above Mahoraga's head. */
    static Vec3 wheelPos(Shikigami s) {
        return s.position().add(0, s.getBbHeight() + 0.12, 0);
    }

    /** Readable name for a damage type's message id. */
    static String typeName(String msgId) {
        // A "jjk." prefix is removed before matching, so built-in and mod damage ids share the
        // same names.
        String key = msgId.startsWith("jjk.") ? msgId.substring(4) : msgId;
        return switch (key) {
            case "player", "mob", "mobAttack", "playerAttack" -> "strikes";
            case "technique" -> "cursed techniques";
            case "world_slash" -> "space-cutting slashes";
            case "domain" -> "sure-hit";
            // Unknown ids fall back to the id with underscores and dots turned into spaces.
            default -> key.replace('_', ' ').replace('.', ' ');
        };
    }
}
