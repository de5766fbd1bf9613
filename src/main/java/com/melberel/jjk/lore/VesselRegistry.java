package com.melberel.jjk.lore;

import com.melberel.jjk.JJK;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.sorcerer.Trait;
import com.melberel.jjk.util.Guard;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** At most one player in the world can carry Sukuna. Persistent and server-wide: the
 *  holder's uuid lives in the world save, and {@link #canBecome} tells whether a player may
 *  take the role. */
@EventBusSubscriber(modid = "jjk")
public final class VesselRegistry extends SavedData {

    @Nullable
    UUID holder;

    public static final SavedDataType<VesselRegistry> TYPE = new SavedDataType<>(
            JJK.id("sukuna_vessel"), VesselRegistry::new,
            CompoundTag.CODEC.xmap(VesselRegistry::load, VesselRegistry::save));

    public static VesselRegistry get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    private static VesselRegistry load(CompoundTag tag) {
        VesselRegistry registry = new VesselRegistry();
        try {
            // A missing tag reads as an empty string, which means no holder.
            String id = tag.getStringOr("holder", "");
            // The try keeps a malformed uuid from failing the whole load; the slot is simply left
            // empty.
            registry.holder = id.isEmpty() ? null : UUID.fromString(id);
        } catch (IllegalArgumentException ignored) {
            // A malformed uuid leaves the slot empty.
        }
        return registry;
    }

    private CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // An empty slot writes no key, which load reads back as no holder.
        if (holder != null) {
            tag.putString("holder", holder.toString());
        }
        return tag;
    }

    @Nullable
    public UUID holder() {
        return holder;
    }

    /** True when nobody holds the vessel or this player already does. */
    public static boolean canBecome(ServerPlayer player) {
        UUID h = get(player.level().getServer()).holder;
        return h == null || h.equals(player.getUUID());
    }

    /** Record this player as the holder. */
    public static void claim(ServerPlayer player) {
        VesselRegistry registry = get(player.level().getServer());
        // Reclaiming by the current holder does not mark the data dirty, so no needless save.
        if (!player.getUUID().equals(registry.holder)) {
            registry.holder = player.getUUID();
            registry.setDirty();
        }
    }

    /** Free the slot if the given uuid holds it. */
    public static void release(MinecraftServer server, UUID id) {
        VesselRegistry registry = get(server);
        // A uuid that does not hold the slot leaves it untouched, so releasing another player
        // never clears the real holder.
        if (id.equals(registry.holder)) {
            registry.holder = null;
            registry.setDirty();
        }
    }

    /** Bring the player's vessel trait and the registry into agreement: a player without the
     *  trait releases the slot, one with it claims the slot or loses the trait if someone
     *  else holds it. */
    public static void reconcile(ServerPlayer player) {
        SorcererData data = SorcererManager.data(player);
        if (!data.has(Trait.SUKUNAS_VESSEL)) {
            release(player.level().getServer(), player.getUUID());
            return;
        }
        // The player already holding the slot passes canBecome, so logging in again keeps the
        // role.
        if (canBecome(player)) {
            claim(player);
        } else {
            // Another player already holds the vessel.
            data.removeTrait(Trait.SUKUNAS_VESSEL);
            // Syncing tells the client the trait is gone.
            SorcererManager.sync(player);
        }
    }

    /** Reconciles the vessel state on login. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players are reconciled; the registry lives in server storage.
        if (event.getEntity() instanceof ServerPlayer player) {
            reconcile(player);
        }
    }

    /** A vessel who dies loses the trait and frees the slot. */
    @SubscribeEvent
    public static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        // The handler runs through Guard under this name rather than being called directly.
        Guard.accept("VesselRegistry.onDeath", event, VesselRegistry::onDeathBody);
    }

    private static void onDeathBody(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SorcererData data = SorcererManager.data(player);
        if (!data.has(Trait.SUKUNAS_VESSEL)) return;

        // Trait and slot are cleared together so the next login does not reclaim the slot from a
        // stale trait.
        data.removeTrait(Trait.SUKUNAS_VESSEL);
        release(player.level().getServer(), player.getUUID());
        Fx.actionBar(player, "Sukuna's presence leaves your body.", 0xE0202E);
        SorcererManager.sync(player);
    }

    VesselRegistry() {
    }
}
