package com.melberel.jjk.technique.cursemanipulation;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.boss.OuroborosSegment;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.fx.FxOptions;
import com.melberel.jjk.technique.MoveContext;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Curse Manipulation moves: the capture seal and the shared palette and visuals. */
final class CurseMoves {

    static final int PURPLE = 0x6A4A8A;
    static final int RIM = 0x9A72C8;
    static final int GOLD = 0xC8B070;
    /** Darkest stop of the gradients. */
    static final int VOID = 0x0A050E;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * A condensed ball of cursed energy: a dark core, a glow around it, and
     * motes orbiting on three tilted planes so it reads as a 3-D sphere.
     */
    static void orb3d(ServerLevel level, Vec3 at, int color, float size, int t) {
        Fx.one(level, Fx.particle(FxKind.CORE).color(0x241830).to(VOID)
                .size(size).life(2).hold().dark().build(), at, Vec3.ZERO);
        // Glow around the core.
        Fx.one(level, Fx.particle(FxKind.GLOW).color(color).to(PURPLE)
                .size(size * 2f).life(2).hold().build(), at, Vec3.ZERO);
        // Swirling motes on three tilted planes - reads as a rotating sphere.
        FxOptions mote = Fx.particle(FxKind.MOTE).color(color).to(RIM)
                .size(0.05f + size * 0.12f, 0.02f).life(3).glowing().build();
        double r = size * 1.5;
        for (int ring = 0; ring < 3; ring++) {
            double tilt = ring * Math.PI / 3.0;
            for (int k = 0; k < 6; k++) {
                // Neighbouring rings spin in opposite directions; six motes are spaced 60 degrees
                // apart.
                double a = t * 0.25 * (ring % 2 == 0 ? 1 : -1) + k * Math.PI / 3;
                Vec3 p = new Vec3(Math.cos(a) * r, Math.sin(a) * r * Math.cos(tilt),
                        Math.sin(a) * r * Math.sin(tilt));
                // Each ring is also turned about the vertical axis by ring * 1.1 radians, so the
                // rings don't share an axis.
                Fx.one(level, mote, at.add(p.yRot((float) (ring * 1.1))), Vec3.ZERO);
            }
        }
    }

    static void capture(MoveContext ctx) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        // The range is 160 blocks; bossUnderCrosshair uses the same range.
        LivingEntity target = ctx.target(160);
        // Fall back to an Ouroboros segment under the crosshair; segments resolve to the head.
        if (target == null) target = bossUnderCrosshair(caster, 160);
        // Segments resolve to the head, so the whole boss is sealed as one entity.
        if (target instanceof OuroborosSegment seg) target = seg.head();
        // A null target, a non-curse, or one that can't be captured all fizzle with the same ring.
        if (target == null || !CaptureBook.isCurse(target) || !CaptureBook.canCapture(caster, target)) {
            JJK.devLog("[Capture] fizzled: {}",
                    target == null ? "no target under the crosshair"
                            : target.getName().getString()
                                    + (CaptureBook.isCurse(target)
                                            ? " (owned or already being sealed)" : " is not a curse"));
            // A fizzle still shows a ring, so the attempt never goes unseen.
            Fx.one(level, Fx.particle(FxKind.RING).color(RIM).to(PURPLE).size(0.1f, 0.7f).life(8)
                    .flat(ctx.look()).easeOut().build(), ctx.eye().add(ctx.look().scale(1.5)), Vec3.ZERO);
            return;
        }
        // A full book refuses before the health check, so no health message is sent.
        if (CaptureBook.isFull(caster)) {
            Fx.sound(level, target.position(), SoundEvents.BUNDLE_INSERT_FAIL, 1f, 0.6f);
            return;
        }
        // The seal takes a weakened curse; a healthy one is refused.
        if (CaptureSeal.tooHealthy(target)) {
            if (caster instanceof ServerPlayer sp) {
                sp.sendSystemMessage(Component.translatableWithFallback(
                        "jjk.tech_msg.curse_manipulation.too_healthy",
                        "%s is too strong to seal - weaken it below half its health first",
                        target.getName()).withStyle(ChatFormatting.LIGHT_PURPLE), true);
            }
            Fx.sound(level, target.position(), SoundEvents.CHAIN_BREAK, 0.8f, 0.6f);
            Fx.one(level, Fx.particle(FxKind.RING).color(RIM).to(PURPLE).size(0.1f, 0.7f).life(8)
                    .flat(ctx.look()).easeOut().build(), ctx.eye().add(ctx.look().scale(1.5)), Vec3.ZERO);
            return;
        }
        CaptureSeal.begin(caster, target);
    }

    /** The Ouroboros head whose segment the look ray hits, if it hits one at all. */
    @Nullable
    private static LivingEntity bossUnderCrosshair(LivingEntity caster, double range) {
        Vec3 from = caster.getEyePosition();
        Vec3 look = caster.getLookAngle();
        AABB box = caster.getBoundingBox()
                .expandTowards(look.scale(range)).inflate(3.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(caster.level(), caster, from,
                from.add(look.scale(range)), box,
                e -> e instanceof OuroborosSegment,
                1.5f);
        return hit != null && hit.getEntity() instanceof OuroborosSegment seg
                ? seg.head() : null;
    }
}
