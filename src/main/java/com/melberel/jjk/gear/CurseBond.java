package com.melberel.jjk.gear;

import com.melberel.jjk.JJK;
import com.melberel.jjk.compat.CuriosCompat;
import com.melberel.jjk.fx.Fx;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Binds an Inventory Curse to the first player who carries it. A bound curse
 * found on anyone else flies back to its owner while the owner is online and
 * alive. Also holds the curse's pose and dye data.
 */
public final class CurseBond {
    /**
     * Owner is stored as the UUID string. The name is kept separately so it can be displayed while
     * the owner is offline.
     */
    static final String OWNER = "jjk_curse_owner";
    static final String OWNER_NAME = "jjk_curse_owner_name";
    static final String POSE = "jjk_curse_pose";
    /** Curios slot identifier for the curse. */
    public static final String SLOT = "inventory_curse";
    /**
     * Poses are numbered 0 to POSES-1.
     */
    public static final int POSES = 6;

    private static CompoundTag tag(ItemStack s) {
        CustomData d = s.get(DataComponents.CUSTOM_DATA);
        // This returns a copy, so edits to it never reach the stack; writes go through
        // CustomData.update instead.
        return d == null ? new CompoundTag() : d.copyTag();
    }

    /** The player this curse is bound to, or null if unbound or unreadable. */
    public static @Nullable UUID owner(ItemStack s) {
        String o = tag(s).getStringOr(OWNER, "");
        // A blank or malformed owner string counts as unbound, so a corrupt tag never throws.
        try { return o.isEmpty() ? null : UUID.fromString(o); }
        catch (IllegalArgumentException e) { return null; }
    }

    public static String ownerName(ItemStack s) {
        return tag(s).getStringOr(OWNER_NAME, "");
    }

    /** Bind it to {@code p}, rolling a pose the first time only. */
    public static void bind(ItemStack s, Player p) {
        // Rebinding to a new player keeps the existing pose. The random number is drawn every time
        // but is stored only on the first bind.
        boolean fresh = !tag(s).contains(POSE);
        int pose = p.getRandom().nextInt(POSES);
        CustomData.update(DataComponents.CUSTOM_DATA, s, t -> {
            t.putString(OWNER, p.getUUID().toString());
            t.putString(OWNER_NAME, p.getGameProfile().name());
            if (fresh) t.putInt(POSE, pose);
        });
    }

    /** Clears the owner; the pose is kept. */
    public static void unbind(ItemStack s) {
        CustomData.update(DataComponents.CUSTOM_DATA, s, t -> {
            t.remove(OWNER);
            t.remove(OWNER_NAME);
        });
    }

    public static int pose(ItemStack s) {
        // floorMod keeps a stored out-of-range or negative pose within 0 to POSES-1; for example,
        // -1 maps to 5.
        return Math.floorMod(tag(s).getIntOr(POSE, 0), POSES);
    }

    /** The wrapper paint, or null for the default purple. */
    public static @Nullable String dye(ItemStack s) {
        CustomModelData d = s.get(DataComponents.CUSTOM_MODEL_DATA);
        String c = d == null ? null : d.getString(0);
        return c == null || c.isEmpty() ? null : c;
    }

    public static void setDye(ItemStack s, @Nullable String dye) {
        // Purple is the default look, so it is stored as the absence of the component rather than
        // as a value.
        if (dye == null || dye.equals(DyeColor.PURPLE.getSerializedName()))
            s.remove(DataComponents.CUSTOM_MODEL_DATA);
        else
            s.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(
                    List.of(), List.of(), List.of(dye), List.of()));
    }

    /** Whether {@code p} may hold it: unbound, or bound to {@code p}. */
    public static boolean mayHold(ItemStack s, Player p) {
        UUID o = owner(s);
        return o == null || o.equals(p.getUUID());
    }

    /**
     * Puts the curse on {@code p}: an empty curio slot first, then an empty
     * chest or legs slot, then the inventory, and as a last resort the ground.
     * Returns where it ended up.
     */
    public static String snap(Player p, ItemStack s) {
        if (CuriosCompat.equipEmpty(p, SLOT, s)) return "curios";
        for (EquipmentSlot eq : new EquipmentSlot[]{ EquipmentSlot.CHEST, EquipmentSlot.LEGS })
            if (p.getItemBySlot(eq).isEmpty()) {
                // The equippable component is set to match the slot the curse goes into, chest or
                // legs.
                s.set(DataComponents.EQUIPPABLE, InventoryCurseItem.equippable(eq));
                p.setItemSlot(eq, s);
                return eq == EquipmentSlot.CHEST ? "chest" : "legs";
            }
        if (p.getInventory().add(s)) return "inventory";
        // The drop is made on the server only, for when every slot and the inventory are full.
        p.drop(s, false, Prediction.SERVER_ONLY);
        return "ground";
    }

    /**
     * Returns the curse to its owner with effects, then snaps it onto them.
     */
    public static void flyHome(ServerPlayer owner, ItemStack s, ServerLevel fromLevel, Vec3 from) {
        ServerLevel level = owner.level();
        Vec3 to = owner.position().add(0, 1.1, 0);
        // Only draw the trail within the same dimension and a sane distance.
        if (fromLevel == level && from.distanceTo(to) < 96)
            Fx.line(level, ParticleTypes.SQUID_INK, from, to, 2, 0.01f);
        Fx.spawn(level, ParticleTypes.SQUID_INK, to, 10, 0.3, 0.02);
        Fx.sound(level, to, SoundEvents.SLIME_SQUISH, 0.9f, 0.7f);
        Fx.sound(level, to, SoundEvents.ARMOR_EQUIP_LEATHER.value(), 1f, 0.8f);
        // The item is placed with the owner only after the effects, at the owner's current
        // position.
        String where = snap(owner, s);
        InventoryCurseItem.gape(owner, s);
        JJK.devLog("[CurseBond] the Inventory Curse flew back to {} ({})",
                owner.getName().getString(), where);
    }

    /**
     * Called from the server player's tick. Binds unbound curses to the
     * carrier and sends curses bound to someone else back home.
     */
    public static void tick(ServerPlayer p) {
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.is(Gear.INVENTORY_CURSE.get())) continue;
            ServerPlayer home = check(p, s);
            if (home == null) continue;
            // The slot is cleared before flyHome so the stack is never held by two players at
            // once.
            inv.setItem(i, ItemStack.EMPTY);
            flyHome(home, s, p.level(), p.position().add(0, 1.0, 0));
        }
        // Curses worn in curio slots
        ItemStack worn = CuriosCompat.find(p, Gear.INVENTORY_CURSE.get());
        // The first worn curse only decides whether to take them all out. A curse going to an
        // offline owner is snapped back onto the wearer.
        if (!worn.isEmpty() && check(p, worn) != null) {
            // Take them all out; the ones that don't go home are put back on the wearer.
            List<ItemStack> taken = new ArrayList<>(CuriosCompat.takeAll(p, Gear.INVENTORY_CURSE.get()));
            for (ItemStack s : taken) {
                ServerPlayer home = check(p, s);
                if (home != null) flyHome(home, s, p.level(), p.position().add(0, 1, 0));
                else CurseBond.snap(p, s);
            }
        }
    }

    /**
     * Binds an unbound curse to {@code p}. Returns the owner if the curse
     * belongs to another player who is online and alive, otherwise null.
     */
    private static @Nullable ServerPlayer check(ServerPlayer p, ItemStack s) {
        UUID o = owner(s);
        // The first carrier claims an unbound curse as a side effect of this check.
        if (o == null) { bind(s, p); return null; }
        if (o.equals(p.getUUID())) return null;
        ServerPlayer home = p.level().getServer().getPlayerList().getPlayer(o);
        // An offline or dead owner leaves the curse with whoever has it for now.
        return home != null && home.isAlive() ? home : null;
    }

    private CurseBond() {}
}
