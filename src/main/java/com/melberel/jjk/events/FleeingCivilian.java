/*
 * Runs a rescue event. start places a persistent villager near the player and a weak curse hunting
 * it, spawned on the side away from the player. If that curse fails to spawn, a grade 4 curse is
 * tried on the villager's own spot, and the villager is discarded if neither works. Each tick
 * checks the villager first and then the curse, so their deaths decide failure or success, while
 * the villager is steered toward the player. onFinish hands out the reward only on a successful
 * finish.
 */
package com.melberel.jjk.events;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.JJKTrigger;
import com.melberel.jjk.world.Curses;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A villager hunted by a weak curse runs to the player. Killing the curse
 * while the villager lives saves them; if the villager dies, the event fails.
 */
public final class FleeingCivilian extends RunningEvent {

    private final Villager villager;
    private final CursedSpirit curse;

    private FleeingCivilian(ServerLevel level, ServerPlayer p, Vec3 at,
                            Villager villager, CursedSpirit curse) {
        // 20 * 180 works out to 3600 ticks, which is three minutes at 20 ticks per second.
        super(EventKind.FLEEING_CIVILIAN, level, p, at, 20 * 180);
        this.villager = villager;
        this.curse = curse;
        // Only the curse is added to spawned; the villager is held through its own field.
        spawned.add(curse);
    }

    /** Start one, or null if no spot was found or a spawn failed. */
    @Nullable
    static RunningEvent start(ServerPlayer p) {
        ServerLevel level = p.level();
        Vec3 at = spotAround(level, p, 22, 30, true);
        if (at == null) return null;

        Villager v = EntityTypes.VILLAGER.create(level, EntitySpawnReason.EVENT);
        if (v == null) return null;
        v.snapTo(at.x, at.y, at.z, 0.0f, 0.0f);
        v.finalizeSpawn(level, level.getCurrentDifficultyAt(v.blockPosition()),
                EntitySpawnReason.EVENT, null);
        // Persistence keeps the villager from despawning when players move away during the event.
        v.setPersistenceRequired();
        level.addFreshEntity(v);

        // The curse spawns beyond the villager, away from the player; weak
        // grades only.
        Vec3 away = at.subtract(p.position()).multiply(1, 0, 1).normalize().scale(6);
        // The offset is flattened before normalizing, so the curse lands 6 blocks out
        // horizontally. For example, a villager at x 20 seen from a player at x 0 gives a curse at
        // x 26.
        Vec3 c = at.add(away);
        // The height is read at the curse's own column, so it stands on the surface there.
        int cy = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(c.x), (int) Math.floor(c.z));
        CursedSpirit cs = spawnCurseAt(level,
                Curses.pick(level.getRandom(), Grade.GRADE_4, Grade.GRADE_3),
                new Vec3(c.x, cy, c.z), v);
        if (cs == null) {
            cs = spawnCurseAt(level, Curses.pick(level.getRandom(), Grade.GRADE_4),
                    at.add(0, 0, 0), v);
        }
        // Discarding the villager here means a failed start leaves nothing behind.
        if (cs == null) { v.discard(); return null; }

        cueFrom(p, at, EventSounds.CRY, 1.8f);
        return new FleeingCivilian(level, p, at, v, cs);
    }

    @Override
    protected void tick() {
        ServerPlayer p = player();
        // The villager is checked before the curse, so if both die in the same tick the event
        // fails.
        if (!villager.isAlive()) { finish(false); return; }
        // at follows the villager, so the later cries come from where they are now.
        at = villager.position();
        // Saved: the curse is gone.
        if (!curse.isAlive() || curse.isRemoved()) { finish(true); return; }
        if (p == null) return;

        if (age % 20 == 0) {
            // They run TO the player - that's the whole rescue.
            if (villager.distanceToSqr(p) > 9) {
                villager.getNavigation().moveTo(p, 0.75);
            }
            if (curse.getTarget() == null || !curse.getTarget().isAlive()) {
                curse.setTarget(villager);
            }
        }
        if (age % 70 == 0) {
            // 400 is 20 blocks squared; a villager farther than that cries with 1.6 instead of
            // 1.0.
            cueFrom(p, at, EventSounds.CRY, villager.distanceToSqr(p) > 400 ? 1.6f : 1.0f);
        }
    }

    @Override
    protected void onFinish(boolean success) {
        ServerPlayer p = player();
        if (success && p != null && villager.isAlive()) {
            villager.getNavigation().moveTo(p, 0.6);
            villager.getLookControl().setLookAt(p);
            // A small reward dropped between the villager and the player.
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    villager.getX(), villager.getY() + 1.8, villager.getZ(), 12, 0.4, 0.4, 0.4, 0.02);
            // The drop is the midpoint of villager and player, raised half a block. A villager at
            // (10,64,0) and a player at (0,64,0) give (5,64.5,0).
            Vec3 drop = villager.position().add(p.position()).scale(0.5).add(0, 0.5, 0);
            level.addFreshEntity(new ItemEntity(level, drop.x, drop.y, drop.z,
                    new ItemStack(Items.EMERALD, 2 + random.nextInt(3))));
            level.addFreshEntity(new ItemEntity(level, drop.x, drop.y, drop.z,
                    new ItemStack(Items.BREAD, 2)));
            cueFrom(p, villager.getEyePosition(), EventSounds.SAVED, 1.0f);
            JJKTrigger.fire(p, "saved_civilian");
        }
        // A failed rescue gives nothing.
    }
}
