package com.melberel.jjk.technique;

import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.gear.NewTechWeapons;
import com.melberel.jjk.technique.construction.InsectArmour;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Guard;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.SwingAnimation;

/**
 * Registers the newer technique items and the listeners that let NPCs and cursed spirits use
 * their weapons.
 */
public final class NewTech {

    public static final net.neoforged.neoforge.registries.DeferredRegister.Items ITEMS =
            net.neoforged.neoforge.registries.DeferredRegister.createItems("jjk");

    public static final net.neoforged.neoforge.registries.DeferredItem<Item> NANAKO_PHONE =
            ITEMS.registerSimpleItem("nanako_phone", p -> p.stacksTo(1).rarity(Rarity.RARE));

    public static void init(net.neoforged.bus.api.IEventBus modBus) {
        ITEMS.register(modBus);
        NewTechWeapons.ITEMS.register(modBus);
        InsectArmour.ITEMS.register(modBus);
        modBus.addListener(NewTech::creativeTab);
        // Every 10 ticks, armed NPCs and spirits get a chance to use their weapons.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.tick.EntityTickEvent.Post e) -> {
            // The tick % 10 check spreads work to every tenth entity tick; Guard.run keeps an
            // exception from one entity out of the shared tick listener.
            if (e.getEntity() instanceof net.minecraft.world.entity.LivingEntity le
                    && le.level() instanceof net.minecraft.server.level.ServerLevel sl
                    && le.tickCount % 10 == 0) Guard.run("NewTech.npcWeapons", () -> npcWeapons(sl, le));
        });
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(com.melberel.jjk.technique.dhruv.Trails::onServerTick);
        // Post event, so these effects apply only to damage that actually landed.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post e) -> {
            // A Kurourushi's hit implants its victim.
            if (e.getSource().getDirectEntity() instanceof CursedSpirit s && s.kind() == com.melberel.jjk.entity.curse.SpiritKind.KUROURUSHI
                    && e.getEntity().level() instanceof net.minecraft.server.level.ServerLevel sl)
                NewTechWeapons.implant(sl, e.getEntity(), s);
            // A Kashimo NPC's melee hit adds a charge to the victim, unless he holds a staff with cursed energy.
            if (e.getSource().getDirectEntity() instanceof SorcererNpc n
                    && n.kind() == NpcKind.KASHIMO && Aim.isMelee(e.getSource())
                    && !(n.getMainHandItem().getItem() instanceof NewTechWeapons.NyoiStaff && NewTechWeapons.hasCe(n)))
                NewTechWeapons.charge(e.getEntity(), 1);
        });
    }

    static void creativeTab(net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().identifier().equals(com.melberel.jjk.JJK.id("main"))) {
            event.accept(NewTechWeapons.NYOI_STAFF.get());
            event.accept(NewTechWeapons.FESTERING_LIFE_SWORD.get());
        }
    }

    /**
     * Lets an NPC fire its staff's lightning or its sword's barrels at its target, and arms a
     * Kurourushi spirit with the sword and fires it. The cooldown is kept in persistent data.
     */
    static void npcWeapons(ServerLevel level, net.minecraft.world.entity.LivingEntity e) {
        if (e instanceof SorcererNpc n) {
            net.minecraft.world.entity.LivingEntity t = n.getTarget();
            if (t == null || !t.isAlive()) return;
            net.minecraft.world.item.ItemStack held = n.getMainHandItem();
            // The cooldown is stored as an absolute tickCount, which restarts at zero when the
            // entity is loaded again; a cooldown ending further off than the longest one (239
            // ticks) was set before that and is over.
            int cd = n.getPersistentData().getIntOr("jjk_weapon_cd", 0);
            if (n.tickCount < cd && cd - n.tickCount < 240) return;
            double dist = n.distanceTo(t);
            // Lightning needs a staff (or Kashimo himself), a target within 24 blocks and charges on it.
            boolean stave = held.getItem() instanceof NewTechWeapons.NyoiStaff
                    || n.kind() == com.melberel.jjk.entity.npc.NpcKind.KASHIMO;
            // Lightning is tried first and needs the target to already carry charges; otherwise
            // the sword's barrels are tried.
            if ((stave) && dist < 24
                    && NewTechWeapons.charge(t) > 0) {
                n.swing(net.minecraft.world.InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
                NewTechWeapons.lightningRod(level, n, t);
                // Next use comes 80 to 139 ticks later.
                n.getPersistentData().putInt("jjk_weapon_cd", n.tickCount + 80 + n.getRandom().nextInt(60));
            } else if (held.getItem() instanceof NewTechWeapons.FesteringSword && dist > 3 && dist < 18
                    && n.getSensing().hasLineOfSight(t)) {
                n.swing(net.minecraft.world.InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
                NewTechWeapons.barrels(level, n, t);
                // The barrels wait longer: 140 to 199 ticks.
                n.getPersistentData().putInt("jjk_weapon_cd", n.tickCount + 140 + n.getRandom().nextInt(60));
            }
        } else if (e instanceof CursedSpirit s && s.kind() == SpiritKind.KUROURUSHI) {
            // Re-equips the sword every check, so a spirit that loses or swaps its weapon is given
            // a new one.
            if (!(s.getMainHandItem().getItem() instanceof NewTechWeapons.FesteringSword)) {
                // The spirit's sword carries no attribute modifiers and is never dropped.
                net.minecraft.world.item.ItemStack sword = new net.minecraft.world.item.ItemStack(NewTechWeapons.FESTERING_LIFE_SWORD.get());
                sword.set(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS, net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY);
                s.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, sword);
                s.setDropChance(net.minecraft.world.entity.EquipmentSlot.MAINHAND, 0f);
            }
            net.minecraft.world.entity.LivingEntity t = s.getTarget();
            if (t == null || !t.isAlive()) return;
            // Never fire at its own owner.
            if (s.ownerEntity() != null && s.ownerEntity() == t) return;
            int cd = s.getPersistentData().getIntOr("jjk_weapon_cd", 0);
            double dist = s.distanceTo(t);
                // Fires only between 3 and 18 blocks with a line of sight; the next shot comes 160
                // to 239 ticks later.
                if (s.tickCount < cd && cd - s.tickCount < 240 || dist < 3 || dist > 18
                    || !s.getSensing().hasLineOfSight(t)) return;
            s.triggerAnim("action", "attack");
            NewTechWeapons.barrels(level, s, t);
            s.getPersistentData().putInt("jjk_weapon_cd", s.tickCount + 160 + s.getRandom().nextInt(80));
        }
    }

    private NewTech() {}
}
