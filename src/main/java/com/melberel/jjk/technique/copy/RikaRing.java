package com.melberel.jjk.technique.copy;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.compat.CuriosCompat;
import com.melberel.jjk.entity.KillCredit;
import com.melberel.jjk.entity.curse.Morph;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.games.StarVessel;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.SorcererData;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The ring that houses Rika. Worn in the offhand (or the Curios slot when Curios is loaded) by an
 * awakened, non-heavenly player, it grants Rika. As a dropped item it is invulnerable and never
 * despawns. Wild Yutas killed by a player may leave it behind.
 */
public class RikaRing extends Item {

    public static DeferredItem<RikaRing> RING;

    /**
     * This constant is not read by onDrops, which reads the configured NPC_RELIC_DROP instead.
     */
    public static final float DROP_CHANCE = 0.1f;

    public RikaRing(Properties properties) { super(properties); }

    public static void items() {
        // Stacks of one, so every stack is a single ring; fire resistance keeps a dropped ring
        // from burning.
        RING = ModItems.ITEMS.registerItem("rika_ring", RikaRing::new,
            p -> p.stacksTo(1).rarity(Rarity.EPIC).fireResistant());
        // Listeners register together with the item, so RING is set before either handler can run.
        NeoForge.EVENT_BUS.addListener(RikaRing::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(RikaRing::onDrops);
    }

    public static void creativeTab(CreativeModeTab.Output output) {
        output.accept(RING.get());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        lines.accept(Component.translatable("item.jjk.rika_ring.desc").withStyle(ChatFormatting.GRAY));
        // The slot wearing() checks depends on whether Curios is installed, so name that slot.
        lines.accept(Component.translatable(CuriosCompat.loaded()
            ? "item.jjk.rika_ring.worn_curios" : "item.jjk.rika_ring.worn_offhand")
            .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Keeps the dropped ring invulnerable and without a despawn timer; reapplied on the first tick
     * and every 100 ticks after.
     */
    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // tickCount <= 1 covers a fresh entity; the 100-tick reapply restores the flags if
        // anything cleared them.
        if (entity.tickCount <= 1 || entity.tickCount % 100 == 0) {
            entity.setPermanentlyInvulnerable(true);
            entity.setUnlimitedLifetime();
        }
        return false;  // false ⇒ the item entity keeps ticking normally
    }

    @Override public boolean isFoil(ItemStack stack) { return false; }

    /** True when the entity wears the ring: in a Curios slot if Curios is loaded, otherwise in the offhand. */
    public static boolean wearing(LivingEntity entity) {
        // Before items() runs, RING is null and nobody counts as wearing the ring.
        if (RING == null) return false;
        if (CuriosCompat.loaded()) return !CuriosCompat.find(entity, RING.get()).isEmpty();
        return entity.getOffhandItem().is(RING.get());
    }

    // ── Ring tracking ──────────────────────

    /**
     * Every 10 ticks, sets or clears the rika_ring flag depending on whether the player wears the ring
     * while awakened, not heavenly and not morphed. On losing it, {@code RikaTechnique.ringLost} runs
     * before the flag is cleared; on gaining it, empty slots are filled.
     */
    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // Remainder 3 spreads this check away from other 10-tick work; client-side players are
        // skipped.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 3) return;
        SorcererData data = player.getData(ModAttachments.SORCERER);
        // Heavenly, unawakened or morphed players lose the flag even while holding the ring.
        boolean should = wearing(player) && data.awakened() && !data.heavenly() && !Morph.worn(data);
        // Only acts on a change, so ringLost and fillEmptySlots run once per transition, not every
        // 10 ticks.
        if (should == RikaTechnique.worn(data)) return;
        // ringLost runs while the flag is still set, so it can still see the ring state.
        if (!should) RikaTechnique.ringLost(player, data);
        if (should) data.extra().putBoolean(RIKA_RING, true);
        else data.extra().remove(RIKA_RING);
        // Without this the extra-data change would not be marked for syncing or saving.
        data.markExtraChanged();
        if (should) data.fillEmptySlots();
        JJK.devLog("[Rika] {} ring {}", player.getName().getString(), should ? "on" : "off");
    }

    /** Extra-flag — true while the player wears the ring. */
    private static final String RIKA_RING = "rika_ring";

    /**
     * Wild Yutas killed by a player, other than StarVessel guards, drop the ring with the configured
     * relic drop chance.
     */
    private static void onDrops(LivingDropsEvent event) {
        // Only wild Yuta NPCs qualify.
        if (!(event.getEntity() instanceof SorcererNpc npc) || npc.kind() != NpcKind.YUTA || !npc.wild()) return;
        if (StarVessel.isGuard(npc)) return;            // guards drop nothing
        // Deaths with no credited player, such as environment damage, drop nothing.
        if (KillCredit.player(event.getSource()) == null) return;
        // A configured chance of 0 never drops; 1 or more always drops, since nextFloat is below
        // 1.
        if (npc.getRandom().nextFloat() >= Config.NPC_RELIC_DROP.get()) return;

        // Spawns half a block above the feet.
        event.getDrops().add(new ItemEntity(npc.level(), npc.getX(), npc.getY() + 0.5, npc.getZ(), new ItemStack(RING.get())));
        JJK.devLog("[Rika] Yuta left his ring");
    }
}
