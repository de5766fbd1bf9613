package com.melberel.jjk.item;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.registry.ModItems;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Eyes dropped by boss spirits, one item per boss kind.
 */
public class BossEyeItem extends Item {

    /**
     * Keyed by boss kind in registration order, so the creative tab lists eyes in the order
     * items() registers them. Kinds missing from the map drop nothing.
     */
    public static final Map<SpiritKind, DeferredItem<BossEyeItem>> EYES = new LinkedHashMap<>();

    /** Entity tag that marks a full Sukuna, the only one that drops the Sukuna eye. */
    public static final String FULL_SUKUNA = "jjk_full_sukuna";

    public BossEyeItem(Properties properties) {
        super(properties);
    }

    public static void items() {
        for (SpiritKind k : new SpiritKind[]{SpiritKind.JOGO, SpiritKind.HANAMI, SpiritKind.MAHITO,
                SpiritKind.DAGON, SpiritKind.SUKUNA, SpiritKind.RUSH_HOUR, SpiritKind.ONAMAZU,
                SpiritKind.YAMATA_NO_OROCHI, SpiritKind.GAKI_O}) {
            // Each registered id is the kind's id plus "_eye", so renaming a kind's id renames its
            // item.
            EYES.put(k, ModItems.ITEMS.registerItem(k.id + "_eye", BossEyeItem::new,
                    p -> p.stacksTo(16).rarity(Rarity.EPIC).fireResistant()));
        }
        // Old item names resolve to the dagon eye and the dagon spawn egg.
        ModItems.ITEMS.addAlias(JJK.id("abyssal_eye"), JJK.id("dagon_eye"));
        ModItems.ITEMS.addAlias(JJK.id("umibozu_spawn_egg"), JJK.id("dagon_spawn_egg"));
    }

    public static void creativeTab(CreativeModeTab.Output out) {
        EYES.values().forEach(e -> out.accept((ItemLike) e.get()));
    }

    /** On a boss's death: drop its eye, unless the spirit is owned. */
    public static void drop(CursedSpirit spirit, ServerLevel level) {
        // The Sukuna check runs before the ownership check, so an untagged Sukuna drops nothing
        // even when unowned.
        DeferredItem<BossEyeItem> eye = EYES.get(spirit.kind());
        // Only a Sukuna carrying the full tag drops the eye.
        if (spirit.kind() == SpiritKind.SUKUNA && !spirit.entityTags().contains(FULL_SUKUNA)) return;
        if (eye != null && !spirit.isOwned()) spirit.spawnAtLocation(level, new ItemStack(eye.get()));
    }

    /**
     * Keep the dropped eye forever: re-assert invulnerability and unlimited lifetime on the first
     * tick and every 100 ticks after.
     */
    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // Runs on tick 0 or 1 and then on every multiple of 100, so a flag reset elsewhere is
        // restored within 100 ticks.
        if (entity.tickCount <= 1 || entity.tickCount % 100 == 0) {
            entity.setPermanentlyInvulnerable(true);
            entity.setUnlimitedLifetime();
        }
        // Returning false lets the normal item-entity tick go on after this hook.
        return false;
    }
}
