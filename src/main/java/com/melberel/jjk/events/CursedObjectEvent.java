package com.melberel.jjk.events;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.world.Curses;
import com.melberel.jjk.world.JPiece;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Cursed object: a glowing cursed object sits somewhere in range with a curse guarding it; the event ends once the object is gone. */
public final class CursedObjectEvent extends RunningEvent {
    private final ItemEntity item;
    @Nullable
    private final CursedSpirit guard;

    private CursedObjectEvent(ServerLevel level, ServerPlayer p, Vec3 at, ItemEntity item, @Nullable CursedSpirit guard) {
        // 12000 ticks is ten minutes at 20 ticks a second.
        super(EventKind.CURSED_OBJECT, level, p, at, 12000); // 10 min to find it or it disappears
        this.item = item;
        this.guard = guard;
        // Added to spawned so it is handled with the event's other entities.
        if (guard != null) spawned.add(guard);
    }

    @Nullable
    static RunningEvent start(ServerPlayer p) {
        var level = p.level();
        Vec3 at = spotAround(level, p, 40, 60, true);
        if (at == null) return null;

        var table = level.getServer().reloadableRegistries().getLootTable(JPiece.loot("events/cursed_object"));
        var params = new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, at).create(LootContextParamSets.CHEST);
        var loot = table.getRandomItems(params);
        // An empty loot roll still leaves an object, an ender eye; only the first rolled stack is
        // used.
        ItemStack stack = loot.isEmpty() ? new ItemStack(Items.ENDER_EYE) : loot.getFirst();
        var item = new ItemEntity(level, at.x, at.y + 0.2, at.z, stack, 0, 0, 0);
        // No despawn timer, so the object lasts until picked up or removed by this event.
        item.setUnlimitedLifetime();
        item.setGlowingTag(true);
        item.setNoPickUpDelay();
        level.addFreshEntity(item);

        // A grade 3 (sometimes a grade 2) guards it.
        Grade g = level.getRandom().nextInt(3) == 0 ? Grade.GRADE_2 : Grade.GRADE_3;
        // Offset 2.5 by 1.5 blocks from the object so it does not spawn on top of it.
        var guard = spawnCurseAt(level, Curses.pick(level.getRandom(), g), at.add(2.5, 0, 1.5), null);

        cueFrom(p, at, EventSounds.OBJECT, 2.0f);
        return new CursedObjectEvent(level, p, at, item, guard);
    }

    @Override
    protected void tick() {
        var p = player();
        // Pickup and the timed discard below both end here as success.
        if (!item.isAlive() || item.isRemoved()) { finish(true); return; } // the object is gone
        at = item.position();
        // Remove the object just before the event runs out of time.
        if (age == maxAge - 1) item.discard();
        if (p == null) return;
        // Findable before you're on top of it: a column of swirling particles seen from afar.
        if (age % 30 == 0) {
            for (int i = 0; i < 6; i++)
                flare(p, ParticleTypes.WITCH, at.add(0, 1.0 + i * 2.2, 0), 3, 0.08, 1.0, 0);
            flare(p, ParticleTypes.REVERSE_PORTAL, at.add(0, 0.6, 0), 10, 0.3, 0.3, 0.03);
        }
        // Ping a far player in - every 10 seconds.
        if (age % 200 == 100 && p.distanceToSqr(at) > 400) cueFrom(p, at, EventSounds.OBJECT, 1.6f);
        // The guard goes for a player who comes close.
        if (guard != null && guard.isAlive() && guard.getTarget() == null
                && p.distanceToSqr(at) < 12 * 12 && !p.isCreative()) {
            guard.setTarget(p);
        }
    }
}
