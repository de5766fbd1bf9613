package com.melberel.jjk.entity.npc;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.fx.CePalette;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Progression;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.blackbird.Crows;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public final class MeiMeiSiblings {
    private MeiMeiSiblings() {}

    public static final String SISTER = "jjk_sister";
    private static final String NEXT_ESCAPE = "jjk_boundary_escape";

    // ticks between boundary escapes (30 s)
    static final int ESCAPE_COOLDOWN = 600;

    // ==================================================================
    // Mei-Mei: Black Bird Manipulation. Her crow flock is kept up and
    // single crows are sent to strike targets.
    // ==================================================================

    /** Crow maintenance: scatters the flock when idle, re-summons it in a fight. */
    static void meiTick(SorcererNpc mei, net.minecraft.server.level.ServerLevel level,
            @Nullable LivingEntity target) {
        // Checks run every 10 ticks. Because that is a multiple of 10, the %100 and %20 tests
        // below always line up with it.
        if (mei.tickCount % 10 != 0) return;
        List<Shikigami> crows = crows(mei, level);
        if (target == null) {
            // no target: every 100 ticks the crows scatter
            if (mei.tickCount % 100 == 0 && !crows.isEmpty()) Crows.scatter(mei);
            return;
        }
        // a fight with an empty sky: re-summon the flock if off cooldown
        if (crows.isEmpty() && mei.tickCount % 20 == 0) {
            SorcererData d = mei.getData(ModAttachments.SORCERER);
            MoveRef call = MoveRef.parse("black_bird_manipulation/crows");
            // The technique and cooldown are checked here, so an NPC without the technique never
            // tries the cast.
            if (call != null && d.hasTechnique("black_bird_manipulation")
                    && d.cooldown(call.key()) <= 0) {
                Casting.press(mei, d, call, target);
            }
        }
    }

    /** The live crows she owns. */
    public static java.util.List<Shikigami> crows(SorcererNpc mei, net.minecraft.server.level.ServerLevel level) {
        return Crows.flock(mei);
    }

    /**
     * One crow strike: sends the given crow at the target's mid-body,
     * scaled by her power and tinted with her cursed-energy palette.
     */
    public static void birdStrike(SorcererNpc mei, net.minecraft.server.level.ServerLevel level,
            Shikigami crow, LivingEntity target) {
        SorcererData d = mei.getData(ModAttachments.SORCERER);
        mei.castAnim("point", false);
        Crows.strike(crow, mei, target, target.position()
                        .add(0, target.getBbHeight() * 0.5, 0),
                com.melberel.jjk.sorcerer.Progression.power(d),
                com.melberel.jjk.fx.CePalette.of(d, mei));
        if (Boolean.getBoolean("jjk.autotest"))
            com.melberel.jjk.JJK.LOGGER.info("[MeiMei] bird strike on {}", target.getName().getString());
    }

    // ==================================================================
    // Ui-Ui: stays with his sister and gets her out with boundary jumps.
    // ==================================================================

    /** Find the paired sister, or adopt the nearest Mei-Mei within 48 blocks. */
    @Nullable
    static SorcererNpc sister(SorcererNpc ui, net.minecraft.server.level.ServerLevel level) {
        // A missing id reads as "", so the lookup is skipped and a sister is found by nearness.
        String id = ui.getPersistentData().getStringOr(SISTER, "");
        if (!id.isEmpty()) {
            try {
                if (level.getEntity(java.util.UUID.fromString(id))
                        instanceof SorcererNpc m && m.isAlive()) return m;
            } catch (IllegalArgumentException e) { /* stale id */ }
        }
        List<SorcererNpc> near = level.getEntitiesOfClass(SorcererNpc.class,
                ui.getBoundingBox().inflate(48), o ->
                        o.kind() == NpcKind.MEI_MEI && o.isAlive());
        if (near.isEmpty()) return null;
        SorcererNpc best = near.get(0);
        // Ties keep the earlier entry. She is re-picked whenever the stored sister is dead or
        // unloaded.
        for (SorcererNpc n : near) if (n.distanceTo(ui) < best.distanceTo(ui)) best = n;
        ui.getPersistentData().putString(SISTER, best.getUUID().toString());
        return best;
    }

    /**
     * Ui-Ui's tick: too far from his sister (20-128 blocks) → he jumps to
     * just behind her. Her below a quarter health with a target nearby →
     * she is jumped 16 blocks away from the threat and he follows
     * (cooldown ESCAPE_COOLDOWN).
     */
    static void uiTick(SorcererNpc ui, net.minecraft.server.level.ServerLevel level) {
        // Offset 3 keeps his checks off the ticks where Mei-Mei's own tick (multiples of 10) runs,
        // so both siblings never do their work in the same tick.
        if (ui.tickCount % 10 != 3) return;
        SorcererNpc mei = sister(ui, level);
        if (mei == null) return;
        double d = ui.distanceTo(mei);
        // Beyond 128 blocks he makes no jump, so a sister that far off is never teleported to.
        if (d > 20 && d < 128) {
            // The look vector is negated and flattened, so he lands 1.5 blocks behind her at her
            // height.
            boundaryJump(ui, mei.position().add(mei.getLookAngle().multiply(-1.5, 0, -1.5)), level);
            return;
        }
        long now = level.getGameTime();
        LivingEntity threat = mei.getTarget();
        // The escape fires only while he is within 10 blocks. Beyond 20 the catch-up jump above
        // runs first and returns, so catch-up and escape never happen in one tick.
        if (threat != null && mei.getHealth() < mei.getMaxHealth() * 0.25f && d < 10
                && now >= ui.getPersistentData().getLongOr(NEXT_ESCAPE, 0)) {
            // move her horizontally away from the threat, then follow her
            ui.getPersistentData().putLong(NEXT_ESCAPE, now + ESCAPE_COOLDOWN);
            // Y is zeroed so she moves only horizontally. A threat 3 blocks east puts her 16
            // blocks further east.
            net.minecraft.world.phys.Vec3 away = mei.position().subtract(threat.position())
                    .multiply(1, 0, 1);
            // If the threat stands in the same column as her, normalize() would have nothing to
            // work on, so +X is used as a fixed direction instead.
            if (away.lengthSqr() < 1e-4) away = new net.minecraft.world.phys.Vec3(1, 0, 0);
            net.minecraft.world.phys.Vec3 to = mei.position()
                    .add(away.normalize().scale(16));
            // He follows only when her jump lands. The offset of (1.2, 0, 0.6) keeps him from
            // landing inside her.
            if (boundaryJump(mei, to, level)) {
                boundaryJump(ui, to.add(1.2, 0, 0.6), level);
                if (Boolean.getBoolean("jjk.autotest"))
                    com.melberel.jjk.JJK.LOGGER.info("[UiUi] teleports his sister out");
            }
        }
    }

    /** Flash-step to a point with particle bursts at both ends and a teleport sound. */
    static boolean boundaryJump(SorcererNpc who, net.minecraft.world.phys.Vec3 to,
            net.minecraft.server.level.ServerLevel level) {
        // The departure point is taken before the step, because the jump moves the entity.
        net.minecraft.world.phys.Vec3 from = who.position().add(0, who.getBbHeight() * 0.5, 0);
        if (!NpcMove.flashStep(who, to, null, true)) return false;
        Fx.burst(level, Fx.dust(0xd8f0ee, 1.2f), from, 16, 0.15f);
        Fx.burst(level, Fx.dust(0xd8f0ee, 1.2f), who.position().add(0, who.getBbHeight() * 0.5, 0), 16, 0.15f);
        Fx.sound(level, who.position(), SoundEvents.CHORUS_FRUIT_TELEPORT, 0.7f, 1.4f);
        return true;
    }

    /** Ui-Ui walks after his sister; he lets her farther off while he has a target. */
    static final class FollowSisterGoal extends Goal {
        private final SorcererNpc ui;
        @Nullable private SorcererNpc mei;

        FollowSisterGoal(SorcererNpc ui) {
            this.ui = ui;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            if (!(ui.level() instanceof net.minecraft.server.level.ServerLevel level)
                    || ui.tickCount % 5 != 0) return false;
            mei = sister(ui, level);
            if (mei == null) return false;
            double d = ui.distanceTo(mei);
            // He follows once she is more than 5 blocks away, or more than 12 while he is
            // fighting.
            return ui.getTarget() == null ? d > 5 : d > 12;
        }

        @Override
        public boolean canContinueToUse() {
            // The goal stops within 3 blocks, which leaves a gap between stopping and restarting
            // so the goal does not flicker on and off.
            return mei != null && mei.isAlive() && ui.distanceTo(mei) > 3
                    && !ui.getNavigation().isDone();
        }

        @Override
        public void start() {
            if (mei != null) ui.getNavigation().moveTo(mei, 1.2);
        }

        @Override
        public void tick() {
            // The path is re-issued every 10 ticks because she keeps moving.
            if (mei != null && ui.tickCount % 10 == 0)
                ui.getNavigation().moveTo(mei, 1.2);
        }

        @Override
        public void stop() {
            ui.getNavigation().stop();
        }
    }
}
