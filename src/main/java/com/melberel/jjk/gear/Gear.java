package com.melberel.jjk.gear;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.KillCredit;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.games.StarVessel;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.technique.inventorycurse.InventoryCurseTechnique;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The cursed tools and graded weapons, the Inventory Curse item, and the listeners that look after them:
 * relic drops from slain sorcerer NPCs, indestructible dropped relics, no dual wielding and the synced
 * "carries a cursed tool" flag.
 */
public final class Gear {

    // ---- cursed tools -----------------------------------------------------------------------------------------

    /** Inverted Spear of Heaven — an unbreakable netherite-tier cursed tool. */
    public static final DeferredItem<Item> INVERTED_SPEAR = ModItems.ITEMS.registerItem(
            "inverted_spear_of_heaven",
            CursedToolItem::new,
            p -> p.sword(ToolMaterial.NETHERITE, 4.0f, -2.4f)
                    .rarity(Rarity.EPIC)
                    .fireResistant()
                    .component(DataComponents.UNBREAKABLE, Unit.INSTANCE));

    /** Playful Cloud. */
    public static final DeferredItem<Item> PLAYFUL_CLOUD = tool("playful_cloud", ToolMaterial.NETHERITE, 3.0f, -2.6f, 0.0);

    /** Split Soul Katana. */
    public static final DeferredItem<Item> SPLIT_SOUL_KATANA = tool("split_soul_katana", ToolMaterial.NETHERITE, 3.0f, -2.3f, 0.0);

    /** Chain of a Thousand Miles — an iron-tier tool with long extra reach. */
    public static final DeferredItem<Item> CHAIN = tool("chain_of_a_thousand_miles", ToolMaterial.IRON, 2.0f, -2.8f, 4.5);

    /** Dragon Bone — heavy netherite-tier tool with a little extra reach. */
    public static final DeferredItem<Item> DRAGON_BONE = tool("dragon_bone", ToolMaterial.NETHERITE, 5.0f, -3.0f, 0.5);

    /** Yuta's katana. */
    public static final DeferredItem<Item> YUTA_KATANA = tool("yuta_katana", ToolMaterial.NETHERITE, 3.5f, -2.3f, 0.0);

    // ---- graded weapons ---------------------------------------------------------------------------------------

    /** Nanami's blade. */
    public static final DeferredItem<Item> NANAMI_BLADE = tool("nanami_blade", Item::new, ToolMaterial.DIAMOND, 3.0f, -2.4f, 0.0, Rarity.RARE, true);

    /** Haruta's sword. */
    public static final DeferredItem<Item> HARUTA_SWORD = tool("haruta_sword", Item::new, ToolMaterial.DIAMOND, 3.0f, -2.2f, 0.0, Rarity.RARE, true);

    /** Rope material: iron-tier mining, 150 durability; repair items come from the {@code jjk:no_repair} tag. */
    static final ToolMaterial ROPE_MATERIAL = new ToolMaterial(
            BlockTags.INCORRECT_FOR_IRON_TOOL, 150, 6.0f, 2.0f, 1,
            TagKey.create(Registries.ITEM, JJK.id("no_repair")));

    /** Slaughter Demon — iron-tier, fast swing. */
    public static final DeferredItem<Item> SLAUGHTER_DEMON = tool("slaughter_demon", Item::new, ToolMaterial.IRON, 2.0f, -1.8f, 0.0, Rarity.RARE, true);

    /** The Black Rope: a breakable cursed tool on {@link #ROPE_MATERIAL} with extra reach. */
    public static final DeferredItem<Item> BLACK_ROPE = tool("black_rope", CursedToolItem::new, ROPE_MATERIAL, 1.5f, -2.6f, 3.0, Rarity.EPIC, false);

    /** Miwa's katana. */
    public static final DeferredItem<Item> MIWA_KATANA = tool("miwa_katana", p -> new NewShadowKatanaItem(p, 2.21, false), ToolMaterial.DIAMOND, 3.0f, -2.2f, 0.0, Rarity.RARE, true);

    /** Kusakabe's katana. */
    public static final DeferredItem<Item> KUSAKABE_KATANA = tool("kusakabe_katana", p -> new NewShadowKatanaItem(p, 3.0, true), ToolMaterial.NETHERITE, 3.0f, -2.4f, 0.0, Rarity.RARE, true);

    /** Momo's broom. */
    public static final DeferredItem<Item> MOMO_BROOM = tool("momo_broom", MomoBroomItem::new, ToolMaterial.WOOD, 1.0f, -2.4f, 0.5, Rarity.RARE, true);

    /** Mei Mei's axe. */
    public static final DeferredItem<Item> MEI_MEI_AXE = tool("mei_mei_axe", Item::new, ToolMaterial.NETHERITE, 5.0f, -3.0f, 0.5, Rarity.RARE, true);

    /** Plain epic, unbreakable cursed tool built on {@link CursedToolItem}. */
    private static DeferredItem<Item> tool(String id, ToolMaterial m, float dmg, float speed, double reach) {
        return tool(id, CursedToolItem::new, m, dmg, speed, reach, Rarity.EPIC, true);
    }

    /**
     * Registers a sword-like, fire-resistant item. When it has extra reach, the attribute modifiers are rebuilt
     * so the main hand gets the entity interaction range next to the usual damage and speed.
     */
    private static DeferredItem<Item> tool(String id, java.util.function.Function<Item.Properties, ? extends Item> factory,
                                           ToolMaterial m, float dmg, float baseSpeed, double reach,
                                           Rarity rarity, boolean unbreakable) {
        // The tool's listed speed is reduced by 0.2 here, and the same reduced value feeds both
        // the sword properties and the rebuilt speed modifier, so the two can never disagree. For
        // example, a listed -2.4 becomes -2.6.
        float speed = baseSpeed - 0.2f; // every tool swings a little slower than its listed speed
        return ModItems.ITEMS.registerItem(id, factory, p -> {
            p.sword(m, dmg, speed).rarity(rarity).fireResistant();
            if (unbreakable) p.component(DataComponents.UNBREAKABLE, Unit.INSTANCE);
            // The component set here replaces the modifiers that sword() put in place, so damage
            // and speed have to be added again. Without them a reach tool would lose its attack
            // stats.
            if (reach > 0) {
                ItemAttributeModifiers.Builder b = ItemAttributeModifiers.builder();
                // Base damage is the tool's own bonus plus the material bonus, which matches how
                // sword() builds it. Reusing the vanilla base ids keeps the tooltip showing these
                // as the item's base stats.
                b.add(Attributes.ATTACK_DAMAGE, new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID,
                        dmg + m.attackDamageBonus(), AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
                b.add(Attributes.ATTACK_SPEED, new AttributeModifier(Item.BASE_ATTACK_SPEED_ID,
                        speed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
                // The id is built per item, so each reach tool has its own modifier, and two of
                // them never collide on one id.
                b.add(Attributes.ENTITY_INTERACTION_RANGE, new AttributeModifier(JJK.id("tool_reach_" + id), reach,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
                p.component(DataComponents.ATTRIBUTE_MODIFIERS, b.build());
            }
            return p;
        });
    }

    /** True for any cursed tool, including the Nyoi staff and festering sword. */
    public static boolean isCursedTool(ItemStack s) {
        // Null and empty stacks are rejected first, so callers can pass slot contents straight in.
        if (s == null || s.isEmpty()) return false;
        Item i = s.getItem();
        // The Nyoi staff and festering sword are matched by class rather than by a registered
        // instance, so every item of those types counts.
        return i == INVERTED_SPEAR.get()
                || i == PLAYFUL_CLOUD.get()
                || i == SPLIT_SOUL_KATANA.get()
                || i == CHAIN.get()
                || i == DRAGON_BONE.get()
                || i == YUTA_KATANA.get()
                || i == BLACK_ROPE.get()
                || i instanceof NewTechWeapons.NyoiStaff
                || i instanceof NewTechWeapons.FesteringSword;
    }

    /** True for the graded weapons. */
    public static boolean isGradedTool(ItemStack s) {
        if (s == null || s.isEmpty()) return false;
        Item i = s.getItem();
        return i == SLAUGHTER_DEMON.get()
                || i == MIWA_KATANA.get()
                || i == KUSAKABE_KATANA.get()
                || i == MOMO_BROOM.get()
                || i == MEI_MEI_AXE.get()
                || i == NANAMI_BLADE.get()
                || i == HARUTA_SWORD.get();
    }

    /** Cursed tool OR graded weapon. */
    public static boolean isAnyCursedTool(ItemStack s) {
        // This check backs relic protection, the NPC drop roll and the dual-wield rule, so adding
        // a weapon to either list changes all three.
        return isCursedTool(s) || isGradedTool(s);
    }

    /** True only for the Black Rope. */
    public static boolean isBlackRope(ItemStack s) {
        return s != null && s.is(BLACK_ROPE.get());
    }

    /** True only for Momo's broom. */
    public static boolean isBroom(ItemStack s) {
        return s != null && s.is(MOMO_BROOM.get());
    }

    // ---- The Inventory Curse ----------------------------------------------------------------------------------

    /** The Inventory Curse — a single, wearable relic that Toji may drop. */
    public static final DeferredItem<InventoryCurseItem> INVENTORY_CURSE = ModItems.ITEMS.registerItem(
            "inventory_curse",
            InventoryCurseItem::new,
            p -> p.stacksTo(1).rarity(Rarity.EPIC).fireResistant()
                    // worn in the chest slot by default
                    .component(DataComponents.EQUIPPABLE, InventoryCurseItem.equippable(EquipmentSlot.CHEST)));

    // ---- listeners --------------------------------------------------------------------------------------------

    /** Registers the gear event listeners. */
    public static void items() {
        NeoForge.EVENT_BUS.addListener(Gear::onDrops);
        NeoForge.EVENT_BUS.addListener(InventoryCurseItem::onEquip);
        NeoForge.EVENT_BUS.addListener(Gear::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(Gear::onItemJoin);
    }

    /** Dropped relics can't be destroyed; with the config option on they also never despawn. */
    static void onItemJoin(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
        // Only the server side is handled, and only item entities, so client copies of dropped
        // items are left as they are.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof ItemEntity item)) return;
        ItemStack s = item.getItem();
        // The ring holder may still be unset, so it is checked before get() to avoid a failure
        // while that item is absent.
        boolean ring = com.melberel.jjk.technique.copy.RikaRing.RING != null
                && s.is(com.melberel.jjk.technique.copy.RikaRing.RING.get());
        if (!isAnyCursedTool(s) && !s.is(ModItems.SUKUNA_FINGER.get()) && !ring && !s.is(INVENTORY_CURSE.get())) return;
        // Invulnerability is always set for these relics. Only the unlimited lifetime depends on
        // the config option.
        item.setPermanentlyInvulnerable(true);
        if (Config.RELICS_NEVER_DESPAWN.get()) item.setUnlimitedLifetime();
    }

    /** A cursed tool or graded weapon paired with another weapon pushes the off-hand item out of the off hand. */
    static void noDualWield(ServerPlayer p) {
        ItemStack main = p.getMainHandItem();
        ItemStack off = p.getOffhandItem();
        // With an empty off hand there is nothing to move, and the weapon checks below are
        // skipped.
        if (off.isEmpty()) return;
        // The rule applies only when a jjk tool sits in one hand and any weapon sits in the other.
        // Two plain swords are left alone.
        if (!(isAnyCursedTool(main) && isWeapon(off)) && !(isAnyCursedTool(off) && isWeapon(main))) return;
        // First a free hotbar slot, then (not for cursed tools) anywhere in the inventory, else drop it.
        net.minecraft.world.entity.player.Inventory inv = p.getInventory();
        // The off-hand stack is copied before the slot is cleared, so the item survives as it
        // moves.
        net.minecraft.world.item.ItemStack moving = off.copy();
        p.setItemSlot(EquipmentSlot.OFFHAND, net.minecraft.world.item.ItemStack.EMPTY);
        // Hotbar slots are tried first. If the whole hotbar is full, the search moves on to the
        // wider inventory.
        for (int i = 0; i < net.minecraft.world.entity.player.Inventory.getSelectionSize(); i++)
            if (inv.getItem(i).isEmpty()) { inv.setItem(i, moving); return; }
        // A cursed tool is kept out of the rest of the inventory, so it either goes to the hotbar
        // or is dropped. This keeps it in a place where carriesOpenly still sees it.
        if (!isCursedTool(moving) && inv.add(moving)) return;
        p.drop(moving, false, net.minecraft.util.Prediction.SERVER_ONLY);
    }

    /** Swords, axes, the trident, the mace and every jjk tool count as weapons. */
    static boolean isWeapon(ItemStack s) {
        return isAnyCursedTool(s) || s.is(ItemTags.SWORDS) || s.is(ItemTags.AXES)
                || s.is(net.minecraft.world.item.Items.TRIDENT) || s.is(net.minecraft.world.item.Items.MACE);
    }

    public static void creativeTab(CreativeModeTab.Output out) {
        out.accept(INVERTED_SPEAR.get());
        out.accept(PLAYFUL_CLOUD.get());
        out.accept(SPLIT_SOUL_KATANA.get());
        out.accept(CHAIN.get());
        out.accept(DRAGON_BONE.get());
        out.accept(YUTA_KATANA.get());
        out.accept(NANAMI_BLADE.get());
        out.accept(HARUTA_SWORD.get());
        out.accept(SLAUGHTER_DEMON.get());
        out.accept(BLACK_ROPE.get());
        out.accept(MIWA_KATANA.get());
        out.accept(KUSAKABE_KATANA.get());
        out.accept(MOMO_BROOM.get());
        out.accept(MEI_MEI_AXE.get());
        out.accept(INVENTORY_CURSE.get());
    }

    static void onPlayerTick(PlayerTickEvent.Post event) {
        com.melberel.jjk.util.Guard.accept("Gear.onPlayerTick", event, e -> {
            // The check runs once every 10 ticks, on ticks where tickCount % 10 == 5, which
            // spreads the work out from other tasks running on multiples of ten.
            if (!(e.getEntity() instanceof ServerPlayer p) || p.tickCount % 10 != 5) return;
            noDualWield(p);
            com.melberel.jjk.ability.WeaponSpecials.tidy(p);
            CurseBond.tick(p);
            InventoryCurseTechnique.noteWorn(p);
            // Synced via an attachment so other clients can show the carried tool.
            boolean has = carriesOpenly(p);
            // The flag is written and synced only when it changes, so nothing is sent on ticks
            // where the state stays the same.
            if (p.getData(com.melberel.jjk.registry.ModAttachments.CARRIES_TOOL) != has) {
                p.setData(com.melberel.jjk.registry.ModAttachments.CARRIES_TOOL, has);
                com.melberel.jjk.sorcerer.SorcererManager.noteSync(p);
                p.syncData(com.melberel.jjk.registry.ModAttachments.CARRIES_TOOL);
            }
        });
    }

    /** Whether a cursed tool sits in the hotbar, the off hand or on the cursor. */
    public static boolean carriesOpenly(Player p) {
        var inv = p.getInventory();
        // Only hotbar slots count as carried openly. A tool stored deeper in the inventory does
        // not set the flag.
        for (int i = 0; i < net.minecraft.world.entity.player.Inventory.getSelectionSize(); i++) {
            if (isCursedTool(inv.getItem(i))) return true;
        }
        if (isCursedTool(p.getOffhandItem())) return true;
        // The item held on the cursor while a menu is open counts too, so picking a tool up
        // doesn't briefly clear the flag.
        return isCursedTool(p.containerMenu.getCarried());
    }

    /**
     * Whether an entity visibly shows a cursed tool: a dropped one, a player flagged through the
     * {@code CARRIES_TOOL} attachment, or a living entity holding one. The Inventory Curse pet never does.
     */
    public static boolean showsTool(Entity e) {
        // A dropped item is judged only by its stack and never reaches the living-entity checks.
        if (e instanceof ItemEntity item) return isCursedTool(item.getItem());
        // This check must come before the living-entity test, so the pet never reports a tool it
        // might be holding.
        if (e instanceof InventoryCursePet) return false;
        // Players are flagged through the synced attachment, which lets clients see tools outside
        // the hands. If the flag is false, the hand check below still applies.
        if (e instanceof Player p && p.getData(com.melberel.jjk.registry.ModAttachments.CARRIES_TOOL)) return true;
        return e instanceof LivingEntity le && (isCursedTool(le.getMainHandItem()) || isCursedTool(le.getOffhandItem()));
    }

    /** True only for the Inverted Spear of Heaven. */
    public static boolean isSpear(ItemStack s) {
        return s != null && s.is(INVERTED_SPEAR.get());
    }

    private Gear() {}

    /**
     * A slain sorcerer NPC may drop its held cursed tool or graded weapon (the {@code npc_relic_drop} chance);
     * Toji may also drop the Inventory Curse.
     */
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof SorcererNpc n)) return;
        // Only kills credited to a player pay out.
        if (KillCredit.player(event.getSource()) == null) return;
        // The star vessel's guards drop no relics.
        if (StarVessel.isGuard(n)) return;
        double chance = Config.NPC_RELIC_DROP.get();
        // Toji rolls separately for the curse and for the held weapon. With a chance of 0.25, both
        // drop together 1 time in 16.
        if (n.kind() == NpcKind.TOJI && n.getRandom().nextDouble() < chance) {
            event.getDrops().add(new ItemEntity(n.level(), n.getX(), n.getY() + 0.5, n.getZ(),
                    new ItemStack(INVENTORY_CURSE.get())));
        }
        ItemStack held = n.getMainHandItem();
        if (isAnyCursedTool(held) && n.getRandom().nextDouble() < chance) {
            event.getDrops().add(new ItemEntity(n.level(), n.getX(), n.getY() + 0.5, n.getZ(),
                    new ItemStack(held.getItem())));
        }
    }
}
