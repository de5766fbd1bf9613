package com.melberel.jjk.sorcerer.client;

import com.melberel.jjk.Config;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;

/**
 * MELEE AIM ASSIST. When the crosshair pick is a miss or a block, a left click
 * adopts the living body the view ray passes within {@link #LENIENCY} of, so the
 * swing need not hit the exact pixel.
 *
 * <p>Retargeting rides {@link InputEvent.InteractionKeyMappingTriggered} and never
 * overrides a real entity pick. The search stops at the block in the crosshair and
 * at the player's entity reach, so it never reaches through a wall or further than
 * a normal swing. Players are only adopted when {@link Config#AIM_ASSIST_VS_PLAYERS}
 * is on.
 */
@EventBusSubscriber(modid = "jjk", value = Dist.CLIENT)
public final class MeleeAssist {
    /** Forgiveness radius around the view ray. */
    public static final double LENIENCY = 0.22;

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onAttack(InputEvent.InteractionKeyMappingTriggered event) {
        // Skip anything another handler already cancelled so assist never revives a suppressed
        // click.
        if (!event.isAttack() || event.isCanceled()) return;
        var mc = Minecraft.getInstance();
        var player = mc.player;
        if (player == null || mc.level == null || player.isSpectator()) return;
        if (!Config.AIM_ASSIST.get()) return; // master switch
        // A real entity pick is the intent; leave it alone.
        HitResult current = mc.hitResult;
        if (current != null && current.getType() == HitResult.Type.ENTITY) return;
        double reach = player.entityInteractionRange();

        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        double dist = reach;
        if (current != null && current.getType() == HitResult.Type.BLOCK) {
            // The block in the crosshair caps the search: no body behind it gets the swing.
            dist = Math.min(dist, current.getLocation().distanceTo(eye));
        }
        Vec3 reachEnd = eye.add(look.scale(dist));
        // The box spans the whole ray plus one block of margin so bodies whose edge sits near the
        // ray are still gathered as candidates.
        var search = player.getBoundingBox().expandTowards(look.scale(dist)).inflate(1.0);
        boolean players = Config.AIM_ASSIST_VS_PLAYERS.get();
        // The entity pick inflates each candidate's box by LENIENCY, which is what makes a near
        // miss count.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(mc.level, player, eye, reachEnd, search,
                // Living, pickable, not a spectator, not the player or a fellow
                // passenger, plus the player toggle.
                e -> e instanceof LivingEntity le && le.isAlive() && e.isPickable() && !e.isSpectator()
                        && e != player && !player.isPassengerOfSameVehicle(e)
                        && (players || !(e instanceof Player)),
                (float) LENIENCY);
        if (hit == null) return;
        // The hit point on the ray must still be within entity reach.
        Entity target = hit.getEntity();
        // The capped ray can end short of reach, but the inflated box may put the hit point past
        // it; compare squared values to skip the root.
        if (hit.getLocation().distanceToSqr(eye) > reach * reach) return;
        // Rewriting both fields makes the vanilla attack that follows at this priority swing at
        // the adopted target.
        mc.hitResult = new EntityHitResult(target, hit.getLocation());
        mc.crosshairPickEntity = target;
    }

    private MeleeAssist() {}
}
