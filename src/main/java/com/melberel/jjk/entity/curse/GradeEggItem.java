/*
 * Spawn egg that ignores a fixed entity type and spawns a random spirit kind whose SpiritKind
 * marks it as in the egg for this egg's grade. pool rebuilds that list on each call, and
 * representative picks a stable member of it. useOn refuses in peaceful, chooses the spawn block,
 * and spawns from a copy of the stack stripped of stored entity data. It uses up one egg unless
 * the player builds instantly.
 */
package com.melberel.jjk.entity.curse;

import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.Grade;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 *  A spawn egg that spawns a random cursed spirit of its grade.
 */
public class GradeEggItem extends SpawnEggItem {
    private final Grade grade;

    public GradeEggItem(Item.Properties props, Grade grade) {
        super(props);
        this.grade = grade;
    }

    /** Spirit kinds the egg of this grade can spawn. */
    public static List<SpiritKind> pool(Grade grade) {
        // Keeps enum declaration order, which fixes what representative returns.
        return Arrays.stream(SpiritKind.values()).filter(k -> k.inGradeEgg(grade)).toList();
    }

    /** The first kind of the pool, or Grub if the pool is empty. */
    public static SpiritKind representative(Grade grade) {
        List<SpiritKind> pool = pool(grade);
        // Grub is returned even when it is not itself in this grade's pool.
        return pool.isEmpty() ? SpiritKind.GRUB : pool.getFirst();
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        // Checked before the side test, so the client also reports failure.
        if (PeacefulRules.on(level)) {
            //  No hostile spawns in peaceful.
            return InteractionResult.FAIL;
        }
        if (!(level instanceof ServerLevel sl)) {
            // The client only reports success; spawning happens on the server.
            return InteractionResult.SUCCESS;
        }

        List<SpiritKind> pool = pool(grade);
        if (pool.isEmpty()) {
            return InteractionResult.FAIL;
        }
        SpiritKind kind = pool.get(sl.getRandom().nextInt(pool.size()));

        BlockPos clicked = ctx.getClickedPos();
        Direction face = ctx.getClickedFace();
        BlockState state = level.getBlockState(clicked);
        // A clicked block with no collision shape is spawned into directly; otherwise the
        // neighbour on the clicked face is used.
        BlockPos at = state.getCollisionShape(level, clicked).isEmpty() ? clicked : clicked.relative(face);

        //  Spawn from a copy without entity data stored on the egg.
        ItemStack stack = ctx.getItemInHand();
        ItemStack clean = stack.copy();
        clean.remove(DataComponents.ENTITY_DATA);
        // The final flag is true only when the spawn moved out of the clicked block through its
        // top face.
        CursedSpirit spawned = ModEntities.spirit(kind).spawn(sl, clean, ctx.getPlayer(), at, EntitySpawnReason.SPAWN_ITEM_USE, true, !Objects.equals(clicked, at) && face == Direction.UP);
        if (spawned != null) {
            // With no player at all, the egg is still used up.
            if (ctx.getPlayer() == null || !ctx.getPlayer().getAbilities().instabuild) {
                stack.shrink(1);
            }
            level.gameEvent(ctx.getPlayer(), GameEvent.ENTITY_PLACE, clicked);
        }

        // Success is reported even when the spawn returned null.
        return InteractionResult.SUCCESS;
    }

    /** Using the egg in the air does nothing. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // PASS, so no spawning on fluids or air.
        return InteractionResult.PASS;
    }

}
