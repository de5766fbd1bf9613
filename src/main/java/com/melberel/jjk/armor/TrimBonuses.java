/*
 * Counts the trims on the four armor slots and grants bonuses only when all four share the cursed
 * material or the seal pattern. A server-side player tick restores cursed energy for a full cursed
 * set. A damage hook scales hits between cursed spirits and full-set wearers. The components hook
 * makes the cursed energy ingot provide the cursed trim material, which is how a cursed trim can
 * be applied in the first place.
 */
package com.melberel.jjk.armor;

import com.melberel.jjk.JJK;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.util.Guard;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.equipment.trim.TrimMaterial;
import net.minecraft.world.item.equipment.trim.TrimPattern;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Four-piece trim set bonuses: a full cursed-trim set restores 1% of the
 * wearer's max cursed energy per second and deals 10% more damage to cursed
 * spirits; a full seal-pattern set takes 10% less damage from them.
 */
@EventBusSubscriber(modid = "jjk")
public final class TrimBonuses {

    private TrimBonuses() {
    }

    /** Entity types counted as cursed spirits. */
    public static final TagKey<EntityType<?>> CURSES = TagKey.create(Registries.ENTITY_TYPE, JJK.id("cursed_spirits"));

    private static final EquipmentSlot[] ARMOR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * Stacks without a trim component are skipped, so the result ranges from 0 to 4.
     */
    public static int countMaterial(net.minecraft.world.entity.LivingEntity e, ResourceKey<TrimMaterial> key) {
        int n = 0;
        for (EquipmentSlot s : ARMOR) {
            net.minecraft.world.item.equipment.trim.ArmorTrim t = e.getItemBySlot(s).get(DataComponents.TRIM);
            if (t != null && t.material().is(key)) n++;
        }
        return n;
    }

    public static int countPattern(net.minecraft.world.entity.LivingEntity e, ResourceKey<TrimPattern> key) {
        int n = 0;
        for (EquipmentSlot s : ARMOR) {
            net.minecraft.world.item.equipment.trim.ArmorTrim t = e.getItemBySlot(s).get(DataComponents.TRIM);
            if (t != null && t.pattern().is(key)) n++;
        }
        return n;
    }

    /**
     * With four slots, reaching 4 means every slot carries the cursed material.
     */
    public static boolean cursedSet(net.minecraft.world.entity.LivingEntity e) {
        return countMaterial(e, JJKArmor.CURSED_TRIM) >= 4;
    }

    /** True when all four armor pieces carry the seal pattern. */
    public static boolean sealSet(net.minecraft.world.entity.LivingEntity e) {
        return countPattern(e, JJKArmor.SEAL_TRIM) >= 4;
    }

    /**
     * If the ingot is not registered, or the cursed material is missing from the trim registry
     * lookup, no component is set and the cursed set cannot be made.
     */
    @SubscribeEvent
    public static void components(ModifyDefaultComponentsEvent event) {
        // the cursed energy ingot provides the cursed trim material
        net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(JJK.id("cursed_energy_ingot"))
                .ifPresent(ingot -> event.modify(ingot, (builder, lookup, item) -> lookup
                        .lookup(Registries.TRIM_MATERIAL).flatMap(reg -> reg.get(JJKArmor.CURSED_TRIM))
                        .ifPresent(mat -> builder.set(DataComponents.PROVIDES_TRIM_MATERIAL, mat))));
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        Guard.accept("TrimBonuses.tick", event, e -> {
            Player p = e.getEntity();
            // Runs only on the server, and only every 20th tick, which is once per second at the
            // normal tick rate.
            if (p.level().isClientSide() || p.tickCount % 20 != 0 || !cursedSet(p)) return;
            SorcererData d = SorcererManager.data(p);
            float max = d.maxCe();
            // With a maximum of 200 and 199 energy, 199 + 2 = 201 is clamped to 200; a zero
            // maximum skips the step.
            if (max > 0f && d.ce() < max) d.setCe(Math.min(max, d.ce() + max * 0.01f)); // 1% of max per second
        });
    }

    @SubscribeEvent
    public static void damage(LivingIncomingDamageEvent event) {
        Guard.accept("TrimBonuses.damage", event, e -> {
            net.minecraft.world.entity.Entity source = event.getSource().getEntity();
            // a cursed set hits cursed spirits harder; a seal set softens their hits
            net.minecraft.world.entity.LivingEntity target = event.getEntity();
            // Both checks run on the same hit, so a cursed attacker with a full cursed set hitting
            // a cursed target with a full seal set turns 10 into 11 and then 9.9.
            if (source instanceof net.minecraft.world.entity.LivingEntity sl
                    && target.getType().builtInRegistryHolder().is(CURSES)
                    && cursedSet(sl)) event.setAmount(event.getAmount() * 1.1f);
            // Damage with no source entity, such as falling, is never reduced.
            if (source != null && source.getType().builtInRegistryHolder().is(CURSES)
                    && sealSet(target)) event.setAmount(event.getAmount() * 0.9f);
        });
    }
}
