package com.melberel.jjk.technique.tenshadows;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.Sfx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.divergentfist.Oomph;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.FastRun;
import com.melberel.jjk.util.Hits;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class TenShadowsTechnique extends CursedTechnique {

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    // entries whose value is a Mahoraga's UUID are dropped when that Mahoraga is gone
    private static final Map<UUID, UUID> CALLED = new HashMap<>();

    static class MahoragaBehavior extends ShadowBehavior {
        @Override
        public void tick(Shikigami s, ServerLevel level) {
            super.tick(s, level);
            if (s.state.getBooleanOr("ending", false)) return;
            // a summoned Mahoraga keeps the chunks around itself loaded
            if (!s.state.getStringOr("summoner", "").isEmpty() && s.tickCount % 10 == 0) {
                // Done every 10 ticks to keep the ticket active within its lifetime, loading
                // radius 2 around its current chunk.
                level.getChunkSource().addTicketWithRadius(TicketType.ENDER_PEARL,
                        ChunkPos.containing(s.blockPosition()), 2);
            }
            if (!s.state.getStringOr("lock", "").isEmpty()) {
                // locked onto a target: single-minded pursuit until the pursuit ends
                if (!lockedTick(s, level)) return;
            } else if (s.isWild()) {
                if (s.tickCount % 10 == 0) wildTarget(s, level);
            }
            // the wheel turns with time too: a stage every 300 ticks (~15s), capped at 8
            if (s.tickCount > 0 && s.tickCount % 300 == 0) {
                timedAdapt(s, level, s.tickCount / 300);
            }
            // pounce at targets while no combo is running
            if (s.state.getIntOr("combo_t", -1) < 0) {
                pounceTick(s, level, 7, 30, 2.2, 5, 14f, 4f, 120);
            }
            // a deep bell toll now and then
            if (s.getRandom().nextInt(300) == 0) {
                Fx.sound(level, s.position(), SoundEvents.BELL_RESONATE, 0.6f, 0.5f);
            }
        }

        @Override
        public void onAttack(Shikigami s, ServerLevel level, LivingEntity target) {
            float p = pow(s);
            int swings = s.state.getIntOr("swings", 0) + 1;
            s.state.putInt("swings", swings);
            if (s.state.getBooleanOr("adapted", false)) {
                // once adapted to anything, its hits also land as a world slash
                Hits.noFrames(target);
                Aim.hurt(target, src(s, level, ModDamage.WORLD_SLASH), 14f * p);
                // two layered slashes across the target
                Vec3 m = mid(target);
                var dir = target.position().subtract(s.position());
                // A zero-length direction, when it stands on the target, falls back to straight up
                // so the slash still has an orientation.
                Fx.slash(level, m, dir.lengthSqr() < 1e-4 ? UP : dir, 35f, 0xFFFFFF, 2.2f, 7);
                Fx.slash(level, m, dir.lengthSqr() < 1e-4 ? UP : dir, 35f, 0xE8D080, 2.5f, 9);
                Sfx.play(level, m, Sfx.SLASH_HEAVY, 1.4f, 0.8f);
                if (target instanceof ServerPlayer sp) Fx.chroma(sp, 10, 70);
            }
            // ground slam at the target, with a blast on every second swing, then knockback
            slam(s, level, target.position(), 3.5, 10f * p, swings % 2 == 0 ? 3f : 0f);
            Aim.knockFrom(target, s.position(), 1.9, 0.65);
            Fx.sound(level, target.position(), SoundEvents.WARDEN_ATTACK_IMPACT, 2f, 0.7f);
        }

        @Override
        public float onHurt(Shikigami s, ServerLevel level, DamageSource source, float amount) {
            String type = source.getMsgId();
            int stage = s.state.getIntOr("adapt_" + type, 0);
            if (stage >= 2) {
                // fully adapted: a tenth of the damage (world slash still deals half).
                // Tuff sound at most every 200 ticks, hit effects at most every 6 ticks
                s.unshakenTicks = 4;
                s.removeEffect(MobEffects.SLOWNESS);
                // The -1000 default lets the very first qualifying hit play the sound; hits under
                // 3 damage never trigger it.
                if (amount >= 3 && s.tickCount - s.state.getIntOr("tuff_at", -1000) >= 200) {
                    s.state.putInt("tuff_at", s.tickCount);
                    Fx.tuff(s, 1.2f);
                }
                // The -100 default means the first fully-adapted hit always shows its effects.
                if (s.tickCount - s.state.getIntOr("immune_fx", -100) >= 6) {
                    s.state.putInt("immune_fx", s.tickCount);
                    Fx.flare(level, s.position().add(0, s.getBbHeight() * 0.6, 0), 0xE8D080, 0.9f, 7);
                    Sfx.play(level, s.position(), Sfx.HIT, 0.6f, 0.6f);
                    Fx.sound(level, s.position(), SoundEvents.ANVIL_PLACE, 0.4f, 1.8f);
                }
                // Example: 20 damage at stage 2 becomes 2, or 10 if it is a world slash.
                return source.is(ModDamage.WORLD_SLASH) ? amount * 0.5f : amount * 0.1f;
            }
            // The 0.5 multiplier is taken before the hit is counted, so the third hit that turns
            // the wheel still lands at the old stage's rate.
            float result = stage == 1 ? amount * 0.5f : amount;
            // 3 distinct hits of the same kind turn the wheel another notch; hits of one kind
            // less than 5 ticks apart count as one
            int last = s.state.getIntOr("last_" + type, -100);
            // Hits of one damage type that land within 5 ticks of the last counted one are not
            // counted and do not update the timestamp, so a burst (e.g. at ticks 0, 2, 4) counts
            // once and the window stays anchored at the first hit.
            if (s.tickCount - last >= 5) {
                s.state.putInt("last_" + type, s.tickCount);
                int hits = s.state.getIntOr("hits_" + type, 0) + 1;
                if (hits >= 3) {
                    // The counter resets only after a wheel turn; at stage 1 this turns to stage
                    // 2, and later hits never reach here because stage >= 2 returns early above.
                    hits = 0;
                    turnWheel(s, level, type, stage + 1);
                } else {
                    // partial turn: a soft tap + ring at the wheel
                    var head = wheelPos(s);
                    Fx.sound(level, head, SoundEvents.CROSSBOW_LOADING_END, 0.7f, 0.45f + 0.1f * hits);
                    Fx.one(level, Fx.particle(FxKind.RING).color(0xE8D080).to(0xE8E4DA)
                            .size(0.3f, 0.9f).life(6).flat(UP).easeOut().flash().build(), head, Vec3.ZERO);
                }
                s.state.putInt("hits_" + type, hits);
            }
            return result;
        }

        @Override
        public void onGone(Shikigami s, ServerLevel level, @Nullable LivingEntity killer) {
            super.onGone(s, level, killer);
            String id = s.state.getStringOr("summoner", "");
            // Any call record pointing at this Mahoraga is cleared even when it was not killed, so
            // a gone Mahoraga never keeps an entry.
            if (!id.isEmpty()) CALLED.entrySet().removeIf(en -> s.getUUID().equals(en.getValue()));
            // only a wild Mahoraga that was killed can be tamed
            if (!s.isWild() || killer == null) return;
            if (id.isEmpty()) return;   // no summoner to tame it
            java.util.UUID uuid;
            try {
                // A malformed stored summoner id ends taming quietly instead of throwing.
                uuid = java.util.UUID.fromString(id);
            } catch (IllegalArgumentException e) {
                return;
            }
            // the summoner may be an entity in this level or an online player
            Entity e = level.getEntity(uuid);
            // Falls back to the player list so a summoner in another level can still be found.
            if (e == null) e = level.getServer().getPlayerList().getPlayer(uuid);
            if (!(e instanceof LivingEntity summoner)) return;

            // only the summoner (or one of its minions) defeating it tames it
            boolean byUser = killer.getUUID().equals(uuid) || uuid.equals(Minions.ownerId(killer));
            if (!byUser) {
                if (summoner instanceof ServerPlayer sp) {
                    Fx.actionBar(sp, "Someone else defeated Mahoraga - the ritual is void", 0xB0B0B0);
                }
                return;
            }

            if (!summoner.hasData(ModAttachments.SORCERER)) return;
            SorcererData data = summoner.getData(ModAttachments.SORCERER);
            // Taming happens once per summoner; a second kill changes nothing and plays no
            // effects.
            if (data.extra().getBooleanOr("mahoraga_tamed", false)) return;
            data.extra().putBoolean("mahoraga_tamed", true);
            // Required after writing to extra() so the change is picked up.
            data.markExtraChanged();
            var head = wheelPos(s);
            ShadowFx.wheel(level, head.add(0, 1.5, 0), 2.6, 40, 0, 0.03f, 0xE8D080, true);
            Fx.flash(level, head, 0xE8D080, 2.5f, 14);
            Fx.shockwave(level, s.position().add(0, 0.2, 0), UP, 0xE8D080, 16, 24);
            Sfx.play(level, head, WHEEL_TURN, 3.0f, 0.8f);
            Sfx.play(level, head, MAHO_BELL, 3.0f, 1.1f);   // the binding bell
            Fx.sound(level, head, SoundEvents.TOTEM_USE, 1.5f, 0.6f);
        }
    }

    /**
     * Time-based wheel turn: speed and attack damage grow with the stage (capped at 8),
     * even if it is never hit.
     */
    static void timedAdapt(Shikigami s, ServerLevel level, int stage) {
        // Example: stage 8 adds +64% base movement speed and +80% base attack damage. Modifiers
        // use fixed ids, so each call replaces the previous one rather than stacking.
        stage = Math.min(stage, 8);
        AttributeInstance spd = s.getAttribute(Attributes.MOVEMENT_SPEED);
        if (spd != null) spd.addOrReplacePermanentModifier(new AttributeModifier(
                JJK.id("mahoraga_adapt_speed"), 0.08 * stage,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        AttributeInstance atk = s.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null) atk.addOrReplacePermanentModifier(new AttributeModifier(
                JJK.id("mahoraga_adapt_damage"), 0.10 * stage,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        s.removeEffect(MobEffects.SLOWNESS);
        s.unshakenTicks = 10;
        s.playAdapt();
        var head = wheelPos(s);
        ShadowFx.wheelTurn(level, head, 1.3, 12, false);
        Sfx.play(level, head, WHEEL_TURN, 1.8f);
        adaptFx(s, level, false);
        Fx.one(level, Fx.particle(FxKind.RING).color(0xE8D080).to(0xE8E4DA)
                .size(0.3f, 1.6f).life(10).flat(UP).easeOut().flash().build(),
                s.position().add(0, 0.1, 0), Vec3.ZERO);
    }

    /**
     * Visible effect of a wheel turn: counts the turn, grows the body and plays the burst.
     * Big = a full adaptation.
     */
    static void adaptFx(Shikigami s, ServerLevel level, boolean big) {
        // Every turn counts, timed or from damage, so timed turns also grow the body.
        int turns = s.state.getIntOr("turns", 0) + 1;
        s.state.putInt("turns", turns);
        s.setWheelTurns(turns);
        // the body grows with each turn, capped at +48%
        AttributeInstance scale = s.getAttribute(Attributes.SCALE);
        if (scale != null) scale.addOrReplacePermanentModifier(new AttributeModifier(
                JJK.id("mahoraga_adapt_scale"), Math.min(0.48, 0.08 * turns),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        var head = wheelPos(s);
        var mid = s.position().add(0, s.getBbHeight() * 0.55, 0);
        Fx.sound(level, head, SoundEvents.ANVIL_LAND, 1.6f, 0.45f);
        Fx.sound(level, head, SoundEvents.IRON_DOOR_CLOSE, 1.4f, 0.5f);
        Fx.burst(level, Fx.particle(FxKind.MOTE).color(0xE8E4DA).to(0xE8D080)
                .size(0.12f, 0).life(22).drag(0.9f).glowing().build(), mid, big ? 46 : 30, 0.45f);
        Fx.flash(level, mid, 0xE8E4DA, big ? 3.2f : 2.4f, 8);
        Fx.shockwave(level, head, UP, 0xE8D080, big ? 6 : 4.5, 16);
        Fx.shockwave(level, s.position().add(0, 0.15, 0), UP, 0xE8E4DA, big ? 8 : 6, 20);
        Fx.one(level, Fx.particle(FxKind.RING).color(0xE8D080).to(0xE8E4DA)
                .size(0.5f, big ? 4 : 3).life(14).flat(UP).easeOut().flash().build(), mid, Vec3.ZERO);
    }

    /**
     * The wheel turns: stores the new adaptation stage for the damage type, plays the turn
     * (heavier at stage 2) and announces it to every player within 48 blocks.
     */
    static void turnWheel(Shikigami s, ServerLevel level, String type, int stage) {
        s.state.putInt("adapt_" + type, stage);
        // Any adaptation to any type switches on the extra world-slash hit in onAttack.
        s.state.putBoolean("adapted", true);
        s.playAdapt();
        var head = wheelPos(s);
        boolean full = stage >= 2;
        ShadowFx.wheelTurn(level, head, full ? 1.5 : 1.3, 12, full);
        Sfx.play(level, head, WHEEL_TURN, full ? 2.6f : 1.9f);
        adaptFx(s, level, full);
        Fx.disc(level, Fx.particle(FxKind.MOTE).color(0xE8E4DA).to(0xE8D080)
                .size(0.06f, 0).life(24).gravity(-0.1f).drag(0.95f).glowing().build(),
                s.position().add(0, 0.2, 0), s.getBbWidth() * 0.7, 14, 0f);
        Fx.punchNear(level, head, 14, full ? 0.4f : 0.25f);
        s.unshakenTicks = 10;
        s.removeEffect(MobEffects.SLOWNESS);
        if (full) {
            s.state.putInt("tuff_at", s.tickCount);
            Fx.tuff(s, 1.5f);
        }

        String text = "The wheel turns: Mahoraga adapted to " + typeName(type)
                + (full ? " - it barely feels it now" : "");
        for (ServerPlayer p : playersNear(level, head, 48)) Fx.actionBar(p, text, 0xE8D080);
    }

    /**
     * Adaptation by exposure: each call counts once for the type; the wheel turns when the
     * count reaches perStage * (stage + 1), up to stage 2. Returns the current stage.
     */
    public static int adaptOverTime(Shikigami s, ServerLevel level, String type, int perStage) {
        int stage = s.state.getIntOr("adapt_" + type, 0);
        if (stage >= 2) return stage;
        int t = s.state.getIntOr("time_" + type, 0) + 1;
        s.state.putInt("time_" + type, t);
        // Example with perStage 40: the wheel turns to stage 1 at count 40 and to stage 2 at count
        // 80, because the count is not reset between stages.
        if (t >= perStage * (stage + 1)) {
            turnWheel(s, level, type, stage + 1);
            return stage + 1;
        }
        return stage;
    }

    /** A wild Mahoraga hunts the nearest valid living thing within 24 blocks that it can see. */
    static void wildTarget(Shikigami s, ServerLevel level) {
        LivingEntity cur = s.getTarget();
        // keep a valid target within 32 blocks for 100 ticks after picking it
        if (cur != null && validPrey(s, cur) && s.distanceTo(cur) < 32
                && s.tickCount - s.state.getIntOr("target_at", 0) < 100) return;
        LivingEntity pick = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity e : Aim.around(level, s.position(), 24, s)) {
            if (!validPrey(s, e) || !s.hasLineOfSight(e)) continue;
            double d = e.distanceToSqr(s);
            // Squared distance is only compared, never used as a length, so there is no need for a
            // square root.
            if (d < best) { best = d; pick = e; }
        }
        if (pick != null) {
            // Re-picking the same target does not refresh the timer, so it is re-evaluated every
            // scan after 100 ticks.
            if (pick != cur) s.state.putInt("target_at", s.tickCount);
            s.setTarget(pick);
        }
    }

    static boolean validPrey(Shikigami s, LivingEntity e) {
        // Other Mahoragas and shadow clones are never prey, so wild Mahoragas do not fight each
        // other.
        return e != s && e.isAlive()
                && !(e instanceof Player p && (p.isCreative() || p.isSpectator()))
                && !(e instanceof Shikigami sk && sk.kind() == ShikigamiKind.MAHORAGA)
                && !(e instanceof ShadowClone);
    }

    /**
     * Pursuit of the locked target: combos when close, flash-steps when far or stuck.
     * When the target is gone it turns on its summoner or ends the ritual.
     * @return false once the pursuit is over this tick
     */
    static boolean lockedTick(Shikigami s, ServerLevel level) {
        // While noPhysics is set, pursuit is paused but not ended.
        if (s.noPhysics) return true;
        LivingEntity t = s.lockedOn();
        if (t == null || t.isDeadOrDying()) {
            // If it already hunts its summoner, or turning on the summoner fails, the ritual ends;
            // otherwise the summoner becomes the next target.
            if (s.state.getBooleanOr("hunts_summoner", false) || !turnOnSummoner(s, level)) ritualEnds(s, level);
            return false;
        }
        // A target that left the level or was unloaded gets 100 ticks of grace before it counts as
        // lost; the counter resets whenever the target is back.
        if (t.isRemoved() || t.level() != level) {
            int lost = s.state.getIntOr("lost", 0) + 1;
            s.state.putInt("lost", lost);
            if (lost > 100) {
                if (s.state.getBooleanOr("hunts_summoner", false) || !turnOnSummoner(s, level)) ritualEnds(s, level);
                return false;
            }
            return true;
        }
        s.state.putInt("lost", 0);
        if (s.getTarget() != t) s.setTarget(t);
        // a running combo drives the body
        int combo = s.state.getIntOr("combo_t", -1);
        // A running combo skips the cooldown countdown and stuck checks below.
        if (combo >= 0) { comboTick(s, level, t, combo); return true; }
        double dist = s.distanceTo(t);

        int fcd = s.state.getIntOr("flash_cd", 0);
        if (fcd > 0) s.state.putInt("flash_cd", fcd - 1);
        int ccd = s.state.getIntOr("combo_cd", 0);
        if (ccd > 0) s.state.putInt("combo_cd", ccd - 1);

        // stuck = no net gap progress over a full 20-tick window
        if (s.tickCount % 20 == 0) {
            float lastD = s.state.getFloatOr("last_d", 999f);
            // Stuck counts 20-tick windows in which it is more than 5 blocks away and has not
            // closed the gap by at least 0.75 blocks; the 999 default means the first window never
            // counts.
            int stuck = (dist > 5 && dist > lastD - 0.75) ? s.state.getIntOr("stuck", 0) + 1 : 0;
            s.state.putInt("stuck", stuck);
            s.state.putFloat("last_d", (float) dist);
        }

        // Flash-steps when the target is beyond 22 blocks or after two stuck windows (about 40
        // ticks). The reset of last_d keeps the next window from counting as stuck straight away.
        if (fcd == 0 && (dist > 22 || s.state.getIntOr("stuck", 0) >= 2)) {
            flashTo(s, level, t);
            s.state.putInt("flash_cd", 70);
            s.state.putInt("stuck", 0);
            s.state.putFloat("last_d", 999f);
            return true;
        }
        // close, grounded and in sight: start a combo
        if (ccd == 0 && dist < 4.2 && s.onGround() && s.hasLineOfSight(t)) {
            // combo_t >= 0 marks a running combo, which also stops pounceTick in tick.
            s.state.putInt("combo_t", 0);
            comboTick(s, level, t, 0);
        }
        return true;
    }

    /** Flash-step: vanish from here and reappear just past the target. */
    static void flashTo(Shikigami s, ServerLevel level, LivingEntity t) {
        Vec3 from = s.position();
        Vec3 dir = flat(t.position().subtract(from));
        // The destination is 2.6 blocks past the target along the flat approach direction, with a
        // point 2 blocks in front of the target as the other candidate passed to spot.
        Vec3 dest = spot(level, t.position().add(dir.scale(2.6)), t.position().subtract(dir.scale(2.0)));
        JJK.devLog("[TenShadows] Mahoraga flash-steps {} blocks after {}",
                String.format("%.1f", from.distanceTo(dest)), t.getName().getString());
        flashStep(s, level, from, dest, t);
        // landing impact
        Oomph.groundKick(level, dest, 0xE8E4DA, 1.2f);
        Fx.shockwave(level, dest.add(0, 0.12, 0), UP, 0xE8E4DA, 3.5, 10);
    }

    /** One flash-step from → to: streaks, mist and smoke at the start, the dash sounds, then a
     *  fast run to 'to' with the body yawed toward 'face'. */
    static void flashStep(Shikigami s, ServerLevel level, Vec3 from, Vec3 to, LivingEntity face) {
        double h = s.getBbHeight();
        var a = from.add(0, h * 0.5, 0);
        var b = to.add(0, h * 0.5, 0);
        Fx.streaks(level, a, b, 0xE8E4DA, 10);
        Fx.streaks(level, from.add(0, h * 0.8, 0), to.add(0, h * 0.8, 0), 0xE8D080, 4);
        Fx.one(level, ShadowFx.mist(1.2f + (float) h * 0.2f, 14), a, Vec3.ZERO);
        for (double k : new double[]{0.2, 0.5, 0.8}) {
            Fx.spawn(level, ParticleTypes.WHITE_SMOKE, from.add(0, h * k, 0), 3, 0.25, 0);
        }
        Sfx.play(level, from, Sfx.WHOOSH, 1.4f, 0.55f);
        Fx.sound(level, to, SoundEvents.BREEZE_JUMP, 1.2f, 0.5f);

        // Navigation is stopped first so pathing does not pull the body away during the fast run.
        s.getNavigation().stop();
        FastRun.run(s, to, () -> {
            // The yaw is computed inside the callback from current positions, so it follows a
            // target that moves during the run.
            float yaw = yawTo(s.position(), face.position());
            s.setYRot(yaw);
            s.yBodyRot = yaw;
            s.yHeadRot = yaw;
        });
    }

}
