/*
 * Exposes private state of the vanilla dragon fight and two of its portal-building methods, so
 * other code can read or drive the fight from outside. The exposed state is the boss bar, the
 * level, the portal origin, both kill flags, the dragon id and the unseen-dragon counter.
 */
package com.melberel.jjk.mixin;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.dimension.end.EnderDragonFight;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(EnderDragonFight.class)
public interface EnderDragonFightAccessor {

    @Accessor("dragonEvent")
    ServerBossEvent jjk$dragonEvent();

    @Accessor("level")
    ServerLevel jjk$level();

    @Accessor("origin")
    BlockPos jjk$origin();

    /**
     * The getter and setter below both map to the same field name, so Mixin generates a read and a
     * write of one field.
     */
    @Accessor("dragonKilled")
    boolean jjk$dragonKilled();

    @Accessor("dragonKilled")
    void jjk$setDragonKilled(boolean v);

    @Accessor("hasPreviouslyKilledDragon")
    boolean jjk$previouslyKilled();

    @Accessor("hasPreviouslyKilledDragon")
    void jjk$setPreviouslyKilled(boolean v);

    @Accessor("dragonUUID")
    void jjk$setDragonUUID(UUID uuid);

    @Accessor("ticksSinceDragonSeen")
    void jjk$setTicksSinceDragonSeen(int ticks);

    /**
     * The flag is handed straight to vanilla's own method, which builds the exit portal at the
     * fight's origin.
     */
    @Invoker("spawnExitPortal")
    void jjk$spawnExitPortal(boolean previouslyKilled);

    @Invoker("spawnNewGateway")
    void jjk$spawnNewGateway();
}
