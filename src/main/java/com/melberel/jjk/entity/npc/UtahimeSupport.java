package com.melberel.jjk.entity.npc;

import com.melberel.jjk.JJK;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.ModTechniques;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.npconly.SoloForbiddenAreaTechnique;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Utahime's support behaviour: she picks an ally to guard, stays behind it relative to
 * the threat, and uses Solo Forbidden Area, Kagura and Dedication to back it up.
 */
public final class UtahimeSupport {
    static final double GUARD_RANGE = 22;
    static final double BEHIND = 3.2;
    static final double CORNERED = 2.6;

    /** The nearest protected ally, preferring ones already in a fight; null if none. */
    @Nullable
    static LivingEntity guard(SorcererNpc u) {
        LivingEntity best = null;
        double score = Double.MAX_VALUE;
        // Utahime, Riko and Kogane are never picked as guards. Creative-mode and spectator players
        // are skipped too.
        for (LivingEntity e : u.level().getEntitiesOfClass(LivingEntity.class, u.getBoundingBox().inflate(GUARD_RANGE),
                e -> e != u && e.isAlive() && ((e instanceof SorcererNpc n && n.kind().isSorcerer()
                        && n.kind() != NpcKind.UTAHIME && n.kind() != NpcKind.RIKO && n.kind() != NpcKind.KOGANE)
                        || e instanceof Player p && !p.isSpectator() && !p.isCreative())
                        && NpcRelations.protects(u, e))) {
            // Score is the distance minus 8 for a mob with a target. Example: a fighting ally 10
            // blocks away (score 2) beats an idle one 5 blocks away (score 5). Players never get
            // the bonus.
            double s = e.distanceTo(u) - (e instanceof Mob m && m.getTarget() != null ? 8 : 0); // prefer allies in a fight
            if (s < score) {
                score = s;
                best = e;
            }
        }
        return best;
    }

    /** Her own target if set, else the guard's target. */
    @Nullable
    static LivingEntity threat(SorcererNpc u, @Nullable LivingEntity guard) {
        LivingEntity t = u.getTarget();
        if (t != null && t.isAlive()) return t;
        // The guard's target is ignored when it is Utahime herself, so she does not treat herself
        // as the threat.
        return guard instanceof Mob m && m.getTarget() != null && m.getTarget().isAlive() && m.getTarget() != u
                ? m.getTarget() : null;
    }

    /** Technique use, every 10 ticks. */
    static void tick(SorcererNpc u, ServerLevel level) {
        if (u.tickCount % 10 != 0) return;
        LivingEntity g = guard(u);
        LivingEntity t = threat(u, g);
        // She adopts the threat only when she has no target and NpcRelations.hunts allows it.
        if (u.getTarget() == null && t != null && NpcRelations.hunts(u, t)) u.setTarget(t);
        SorcererData d = u.getData(ModAttachments.SORCERER);
        var sfa = ModTechniques.SOLO_FORBIDDEN_AREA;
        // no threat or no guard: turn the area off if it is on
        if ((t == null || g == null) && d.toggled(sfa.id() + "/solo_forbidden_area"))
            Casting.press(u, d, new MoveRef(sfa.id(), "solo_forbidden_area"), null);
        if (t == null || g == null) return;
        // No new cast while she is charging or stunned.
        if (!d.charging().isEmpty() || d.stun() > 0) return;
        var area = new MoveRef(sfa.id(), "solo_forbidden_area");
        var ritual = new MoveRef(sfa.id(), "kagura");
        var ded = new MoveRef(sfa.id(), "dedication");
        boolean far = t.distanceTo(u) > 9.0F;
        // ritual while the threat is still far, then the area, then heal a hurt guard
        if (far && d.cooldown(ritual.key()) <= 0 && !SoloForbiddenAreaTechnique.ritualUp(u)
                && d.unlocked(ritual.resolve())) {
            Casting.press(u, d, ritual, t);
            log("ritual (charging: {})", d.charging());
        } else if (!d.toggled(area.key()) && d.cooldown(area.key()) <= 0
                && u.distanceTo(g) < SoloForbiddenAreaTechnique.radius(u)) {
            Casting.press(u, d, area, t);
            log("area ({})", d.toggled(area.key()));
        } else if (d.cooldown(ded.key()) <= 0 && d.unlocked(ded.resolve())
                && g.getHealth() < g.getMaxHealth() * 0.7f) {
            Casting.press(u, d, ded, g);
            log("dedication on {}", g.getName().getString());
        }
    }

    /** Keeps her behind the guard, away from the threat, or running when there is no guard. */
    static final class SupportGoal extends Goal {
        private final SorcererNpc u;
        @Nullable
        private LivingEntity g, t;
        private int repath, cower;

        SupportGoal(SorcererNpc u) {
            this.u = u;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        public boolean canUse() {
            if (u.tickCount % 5 != 0) return false;
            g = guard(u);
            t = threat(u, g);
            // If cornered, this goal stays out so other movement can take over.
            return t != null && !cornered();
        }

        public boolean canContinueToUse() {
            // guard and threat are re-read every 20 ticks
            return t != null && t.isAlive() && !cornered()
                    && (u.tickCount % 20 != 0 || (t = threat(u, g = guard(u))) != null);
        }

        /** Threat is on top of her and the guard is not close enough to cover. */
        private boolean cornered() {
            return t != null && t.distanceTo(u) < CORNERED && (g == null || g.distanceTo(t) > t.distanceTo(u) + 1.5);
        }

        public boolean requiresUpdateEveryTick() {
            return true;
        }

        public void start() {
            repath = 0;
        }

        public void stop() {
            u.getNavigation().stop();
        }

        public void tick() {
            if (t == null) return;
            u.getLookControl().setLookAt(t, 30, 30);
            if (!u.getData(ModAttachments.SORCERER).charging().isEmpty()) {
                u.getNavigation().stop(); // stand still while charging
                return;
            }
            // Repaths every 8 ticks, not every tick.
            if (--repath > 0) return;
            repath = 8;
            Vec3 to;
            double speed;
            if (g != null) {
                // behind the guard, on the side away from the threat
                Vec3 away = g.position().subtract(t.position()).horizontal();
                // If the guard and the threat are in the same spot, she uses her own side of the
                // guard instead, and +X as a last resort.
                away = away.lengthSqr() < 1.0E-4 ? u.position().subtract(g.position()).horizontal() : away;
                away = away.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : away.normalize();
                to = g.position().add(away.scale(BEHIND));
                // Runs faster when more than 5 blocks from the spot.
                speed = u.distanceToSqr(to) > 25 ? 1.35 : 1.0;
            } else {
                // no guard: move away from the threat
                Vec3 away = u.position().subtract(t.position()).horizontal();
                away = away.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : away.normalize();
                to = u.position().add(away.scale(8));
                speed = 1.45;
            }
            u.getNavigation().moveTo(to.x, to.y, to.z, speed);
            // The cower gesture plays at most once every 40 repath checks, and only when she is
            // near her spot with the threat within 7 blocks.
            if (--cower <= 0 && t.distanceTo(u) < 7 && u.position().distanceToSqr(to) < 4) {
                cower = 40;
                u.gesture("utahime_cower");
                cowers++;
            }
        }
    }

    /** Number of cower gestures played. */
    public static int cowers;

    private static void log(String msg, Object... args) {
        // Logs only when the jjk.autotest system property is true.
        if (Boolean.getBoolean("jjk.autotest")) JJK.LOGGER.info("[Utahime] " + msg, args);
    }
}
