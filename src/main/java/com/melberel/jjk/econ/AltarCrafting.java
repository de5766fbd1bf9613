/*
 * Turns a held ingredient plus a carried partner ingredient into a recipe's result, dropped on top
 * of the altar. use scans RECIPES in order and matches the held stack against either side of each
 * recipe. It uses count to confirm the partner is somewhere in the inventory, then take removes
 * the partner across stacks while the held stack shrinks directly. Only the server consumes items
 * and spawns the drop; the client returns success without changing anything.
 */
package com.melberel.jjk.econ;

import com.melberel.jjk.armor.JJKArmor;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.world.WorldBlocks;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The altar's recipes: two ingredients combine into a result. Using one ingredient on the altar while
 *  carrying the other crafts directly; sneaking crafts as many as possible at once (up to 64). */
public final class AltarCrafting {

    /** Ingredient a + ingredient b -> result stack. */
    public record Recipe(Supplier<Item> a, Supplier<Item> b, Supplier<ItemStack> result) {}

    /**
     * Order matters, since use acts on the first recipe whose pair is matched and carried;
     * ingredients and results are suppliers read only when a recipe is checked, and result()
     * builds a fresh stack on each call.
     */
    public static final List<Recipe> RECIPES = List.of(
            new Recipe(() -> Items.STRING, () -> EconRegistry.CURSED_ESSENCE.get(),
                    () -> new ItemStack(JJKArmor.FABRIC.get())),
            new Recipe(() -> Items.PAPER, () -> EconRegistry.CURSED_ESSENCE.get(),
                    () -> new ItemStack(WorldBlocks.OFUDA.get(), 2)),
            new Recipe(() -> ProgItems.CURSED_SEAL.get(), () -> Items.ECHO_SHARD,
                    () -> new ItemStack(WorldBlocks.INNATE_SEAL.get())));

    /** Crafts when the held item is one ingredient of a recipe and the player carries the other;
     *  otherwise passes on to the empty-hand interaction. */
    public static InteractionResult use(ItemStack held, Level level, BlockPos pos, Player player) {
        for (Recipe r : RECIPES) {
            // The held item can be either side: holding cursed essence with no string carried
            // skips the string recipe and matches paper as the partner instead.
            Item other = held.is(r.a().get()) ? r.b().get()
                    : held.is(r.b().get()) ? r.a().get() : null;
            if (other == null || count(player, other) == 0) continue;
            // Past this point a craft will happen; the client stops here with SUCCESS and changes
            // nothing.
            if (!(level instanceof ServerLevel sl)) return InteractionResult.SUCCESS;
            // Sneaking crafts as many as both sides allow, e.g. 20 held paper and 50 carried
            // essence give n = 20; without sneaking n is 1.
            int n = player.isShiftKeyDown() ? Math.min(64, Math.min(count(player, other), held.getCount())) : 1;
            // Players with instabuild keep both ingredients but still get the result.
            if (!player.getAbilities().instabuild) {
                held.shrink(n);
                take(player, other, n);
            }
            ItemStack out = r.result().get();
            // Scales the recipe's base count: the paper recipe gives 2 per craft, so n = 20 yields
            // 40.
            out.setCount(out.getCount() * n);
            var top = Vec3.atCenterOf(pos).add(0, 0.62, 0);
            ItemEntity drop = new ItemEntity(sl, top.x, top.y, top.z, out, 0, 0.12, 0);
            // The drop starts 0.62 above the block centre with a small upward push and can't be
            // picked up for 8 ticks.
            drop.setPickUpDelay(8);
            sl.addFreshEntity(drop);
            Fx.gather(sl, top, 0x7A3AC8, 0.9, 14, 10);
            Fx.spawn(sl, ParticleTypes.SMOKE, top, 8, 0.2, 0.02);
            Fx.sound(sl, top, SoundEvents.ENCHANTMENT_TABLE_USE, 0.8f, 0.7f);
            Fx.sound(sl, top, SoundEvents.WOOL_PLACE, 1f, 0.8f);
            return InteractionResult.SUCCESS;
        }
        // No recipe matched with its partner carried, so the interaction falls through to the
        // empty-hand handler.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /**
     * Sums every inventory stack of the item; 0 makes use skip the recipe.
     */
    private static int count(Player p, Item item) {
        int n = 0;
        for (ItemStack s : p.getInventory()) if (s.is(item)) n += s.getCount();
        return n;
    }

    /**
     * Removes n items in inventory order, e.g. stacks of 5 and 10 with n = 8 lose 5 and 3; use
     * never asks for more than count reports.
     */
    private static void take(Player p, Item item, int n) {
        for (ItemStack s : p.getInventory()) {
            if (n <= 0) break;
            if (!s.is(item)) continue;
            int k = Math.min(n, s.getCount());
            s.shrink(k);
            n -= k;
        }
    }

    private AltarCrafting() {}
}
