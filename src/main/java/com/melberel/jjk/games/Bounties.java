package com.melberel.jjk.games;

import com.melberel.jjk.JJK;
import com.melberel.jjk.colony.Colony;
import com.melberel.jjk.econ.effect.CursedEffects;
import com.melberel.jjk.entity.KillCredit;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.network.NoticePayload;
import com.melberel.jjk.util.Guard;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Bounties in the Culling Games. A player spends {@value #MIN_LEVELS} or more levels on a target, and the experience those levels were worth becomes
 * the pot that a player who kills the target collects.
 * <p>
 * The Hunted effect is not the bounty. The bounty is this data. The effect is its symptom, so that the HUD and the world can see it.
 */
@EventBusSubscriber(modid = "jjk")
public final class Bounties extends SavedData {

    /** One hour in ticks. If the target survives the clock, the pot is split between target and placer. */
    public static final int DURATION = 72000;

    /** The fewest levels a bounty can stake. */
    public static final int MIN_LEVELS = 5;

    /** The most levels a bounty can stake. */
    public static final int MAX_LEVELS = 100;

    public static final class Bounty {
        public final UUID target;
        public final UUID placer;
        public final String targetName;
        public final String placerName;
        public final int points;
        public final int levels;
        public int ticksLeft;

        Bounty(UUID target, String targetName, UUID placer, String placerName, int points, int levels, int ticksLeft) {
            this.target = target;
            this.targetName = targetName;
            this.placer = placer;
            this.placerName = placerName;
            this.points = points;
            this.levels = levels;
            this.ticksLeft = ticksLeft;
        }
    }

    /**
     * Insertion order is kept so that saving, all() and ticking walk bounties in the order they
     * were placed. Each target can hold at most one bounty, since the target is the key.
     */
    final Map<UUID, Bounty> byTarget = new LinkedHashMap<>();

    /** Experience points owed to players who were offline or in a colony when they were paid. */
    final Map<UUID, Integer> owed = new LinkedHashMap<>();

    public static final SavedDataType<Bounties> TYPE = new SavedDataType<>(JJK.id("bounties"), Bounties::new,
            CompoundTag.CODEC.xmap(Bounties::load, Bounties::save));

    public static Bounties get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    private static Bounties load(CompoundTag tag) {
        Bounties b = new Bounties();
        for (Tag t : tag.getListOrEmpty("bounties")) {
            if (!(t instanceof CompoundTag c)) {
                continue;
            }
            try {
                // A missing id reads as an empty string, which UUID.fromString rejects. The record
                // is then dropped by the catch below.
                Bounty x = new Bounty(UUID.fromString(c.getStringOr("target", "")), c.getStringOr("target_name", "?"),
                        UUID.fromString(c.getStringOr("placer", "")), c.getStringOr("placer_name", "?"), c.getIntOr("points", 0),
                        c.getIntOr("levels", 0), c.getIntOr("left", 0));
                // If two saved records share a target, the later one replaces the earlier.
                b.byTarget.put(x.target, x);
            } catch (IllegalArgumentException ignored) {
                // A record with a malformed id is skipped.
            }
        }
        for (Tag t : tag.getListOrEmpty("owed")) {
            if (t instanceof CompoundTag c) {
                try {
                    b.owed.put(UUID.fromString(c.getStringOr("id", "")), c.getIntOr("points", 0));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return b;
    }

    private CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Bounty x : byTarget.values()) {
            CompoundTag c = new CompoundTag();
            c.putString("target", x.target.toString());
            c.putString("target_name", x.targetName);
            c.putString("placer", x.placer.toString());
            c.putString("placer_name", x.placerName);
            c.putInt("points", x.points);
            c.putInt("levels", x.levels);
            c.putInt("left", x.ticksLeft);
            list.add(c);
        }
        tag.put("bounties", list);

        ListTag o = new ListTag();
        for (Map.Entry<UUID, Integer> e : owed.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.putString("id", e.getKey().toString());
            c.putInt("points", e.getValue());
            o.add(c);
        }
        tag.put("owed", o);
        return tag;
    }

    @Nullable
    public Bounty on(UUID target) {
        return byTarget.get(target);
    }

    /** The bounty this placer has out, if any. A placer may have only one at a time. */
    @Nullable
    public Bounty placedBy(UUID placer) {
        // Linear scan over all bounties. This is enough to enforce one bounty per placer, because
        // blocker() checks it before every placement.
        for (Bounty x : byTarget.values()) {
            if (x.placer.equals(placer)) {
                return x;
            }
        }
        return null;
    }

    public List<Bounty> all() {
        return List.copyOf(byTarget.values());
    }

    /** Why a placement would be refused, or null if it would go through. */
    @Nullable
    public Component blocker(ServerPlayer from, ServerPlayer to, int levels) {
        CullingGames g = CullingGames.get(from.level().getServer());
        if (!g.in(from.getUUID())) {
            return Component.translatable("jjk.bounty.not_in_games");
        }
        if (!g.in(to.getUUID())) {
            return Component.translatable("jjk.bounty.target_not_in_games", to.getGameProfile().name());
        }
        // Compares identity, which holds for the same online player. The earlier membership checks
        // run first, so an outsider targeting themselves gets the games message instead.
        if (from == to) {
            return Component.translatable("jjk.bounty.self");
        }
        if (levels < MIN_LEVELS || levels > MAX_LEVELS) {
            return Component.translatable("jjk.bounty.range", MIN_LEVELS, MAX_LEVELS);
        }
        if (placedBy(from.getUUID()) != null) {
            return Component.translatable("jjk.bounty.already_out");
        }
        if (on(to.getUUID()) != null) {
            return Component.translatable("jjk.bounty.already_on", to.getGameProfile().name());
        }
        // Checked last, after the range check. A player with 3 levels who asks for 200 is told
        // about the range, not about their levels.
        if (from.experienceLevel < levels) {
            return Component.translatable("jjk.bounty.not_enough", levels);
        }
        return null;
    }

    /** Drops every bounty and every debt, and removes the Hunted mark from online targets. */
    public void clearAll(MinecraftServer server) {
        // Marks come off while the bounties are still in the map, because the loop needs them to
        // find the targets. Offline targets are cleared at their next login.
        for (Bounty x : byTarget.values()) {
            ServerPlayer t = server.getPlayerList().getPlayer(x.target);
            if (t != null) {
                mark(t, false);
            }
        }
        byTarget.clear();
        owed.clear();
        setDirty();
    }

    public boolean place(ServerPlayer from, ServerPlayer to, int levels) {
        // Colony rules can forbid the transfer.
        Component colony = Colony.xpBlocker(from, to);
        if (colony != null) {
            NoticePayload.send(from, colony.copy().withStyle(ChatFormatting.GRAY));
            return false;
        }

        Component why = blocker(from, to, levels);
        if (why != null) {
            NoticePayload.send(from, why.copy().withStyle(ChatFormatting.GRAY));
            return false;
        }
        // The pot is the experience points the spent levels were worth.
        int before = CullingGames.points(from);
        from.giveExperienceLevels(-levels);
        int pot = before - CullingGames.points(from);

        Bounty x = new Bounty(to.getUUID(), to.getGameProfile().name(), from.getUUID(), from.getGameProfile().name(), pot, levels, DURATION);
        byTarget.put(x.target, x);
        setDirty();
        // The mark is added only after the bounty is stored, so the tick's restore step and the
        // data always agree.
        mark(to, true);

        Fx.sound(from.level(), from.position(), SoundEvents.BELL_BLOCK, 0.8F, 0.7F);
        Fx.sound(to.level(), to.position(), SoundEvents.BELL_RESONATE, 1.0F, 1.4F);

        // Announced to everyone in the games.
        Component line = Component.translatable("jjk.bounty.placed", levels, to.getGameProfile().name()).withStyle(ChatFormatting.RED);
        for (ServerPlayer p : CullingGames.online(from.level().getServer())) {
            p.sendSystemMessage(line);
        }

        // Every online player is synced, not only players in the games, so all HUDs reflect the
        // new bounty.
        syncAll(from.level().getServer());
        return true;
    }

    /** Removes the bounty before paying it out. */
    void end(MinecraftServer server, Bounty x, @Nullable ServerPlayer killer, boolean refund) {
        // The bounty leaves the map before anyone is paid or notified. A second death or tick that
        // reaches this code during payout finds no bounty and cannot pay it twice.
        byTarget.remove(x.target);
        setDirty();

        ServerPlayer target = server.getPlayerList().getPlayer(x.target);
        if (target != null) {
            mark(target, false);
        }

        if (killer != null) {
            pay(server, killer.getUUID(), x.points);
            NoticePayload.send(killer, Component.translatable("jjk.bounty.claimed", x.targetName, x.levels).withStyle(ChatFormatting.GOLD));
            for (ServerPlayer p : CullingGames.online(server)) {
                // The killer gets a private notice. Everyone else in the games gets the public
                // line.
                if (p != killer) {
                    p.sendSystemMessage(Component.translatable("jjk.bounty.claimed.other", killer.getGameProfile().name(), x.targetName)
                            .withStyle(ChatFormatting.RED));
                }
            }
        } else if (refund) {
            pay(server, x.placer, x.points);
        } else {
            // Survived: the target gets the larger half of the pot, the placer the rest.
            int half = x.points / 2;
            pay(server, x.target, x.points - half);
            pay(server, x.placer, half);
            if (target != null) {
                NoticePayload.send(target, Component.translatable("jjk.bounty.survived").withStyle(ChatFormatting.GOLD));
            }
        }

        syncAll(server);
    }

    /** Paid straight to an online player outside a colony; otherwise banked until {@link #payOwed}. */
    private void pay(MinecraftServer server, UUID who, int points) {
        // A pot of zero or less is never banked, so owed only ever holds positive sums.
        if (points <= 0) {
            return;
        }
        ServerPlayer p = server.getPlayerList().getPlayer(who);
        // Points due to an offline player or one in a colony go into owed. Repeated payouts add to
        // the same entry, so nothing is lost or overwritten.
        if (p == null || Colony.in(p)) {
            owed.merge(who, points, Integer::sum);
            setDirty();
            return;
        }
        p.giveExperiencePoints(points);
        Fx.sound(p.level(), p.position(), SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F, 0.7F);
    }

    /** Adds the endless Hunted effect, or removes it. */
    static void mark(ServerPlayer p, boolean on) {
        if (on) {
            // A duration of -1 makes the effect endless. The final true keeps its icon visible, so
            // the HUD can show the bounty.
            p.addEffect(new MobEffectInstance(CursedEffects.HUNTED, -1, 0, false, false, true));
        } else {
            p.removeEffect(CursedEffects.HUNTED);
        }
    }

    private static void syncAll(MinecraftServer server) {
        CullingGames g = CullingGames.get(server);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            g.sync(p);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        Guard.accept("Bounties.onServerTick", event, ev -> tickBody(ev.getServer()));
    }

    private static void tickBody(MinecraftServer server) {
        // Runs once a second, on ticks 11, 31, 51 and so on. The odd offset spreads this work away
        // from other once-a-second jobs that fire on multiples of 20. Each pass takes 20 ticks off
        // the clock, so DURATION of 72000 ends after 3600 online seconds.
        if (server.getTickCount() % 20 != 11) {
            return;
        }
        Bounties b = get(server);
        if (b.byTarget.isEmpty()) {
            return;
        }
        CullingGames g = CullingGames.get(server);
        // Iterates a copy because end() removes entries from byTarget, which would break iteration
        // over the live map.
        for (Bounty x : List.copyOf(b.byTarget.values())) {
            // The target left the games: the placer is refunded.
            if (!g.in(x.target)) {
                b.end(server, x, null, true);
                continue;
            }
            ServerPlayer target = server.getPlayerList().getPlayer(x.target);
            // An offline target's clock does not run, so a target cannot win the survival split by
            // staying logged out. A target who leaves the games is still refunded, because that
            // check comes first.
            if (target == null) {
                continue; // Offline, and the clock waits for them.
            }
            x.ticksLeft -= 20;
            b.setDirty();

            // Restore the mark if something else removed the effect.
            if (!target.hasEffect(CursedEffects.HUNTED) && target.isAlive()) {
                mark(target, true);
            }
            if (x.ticksLeft <= 0) {
                b.end(server, x, null, false);
            }
        }
    }

    /**
     * Low priority lets higher-priority handlers act first, so they can still cancel the death
     * before it is counted.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        Guard.accept("Bounties.onDeath", event, ev -> {
            if (!(ev.getEntity() instanceof ServerPlayer dead)) {
                return;
            }
            Bounties b = get(dead.level().getServer());
            Bounty x = b.on(dead.getUUID());
            if (x == null) {
                return;
            }
            // Only a player in the games, other than the target, collects.
            ServerPlayer killer = KillCredit.player(ev.getSource());
            // A kill with no credited player, a self-kill, or a killer outside the games leaves
            // the bounty running. The clock keeps going and the mark comes back on respawn.
            if (killer == null || killer == dead || !CullingGames.in(killer)) {
                return;
            }
            b.end(dead.level().getServer(), x, killer, false);
        });
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        Bounties b = get(p.level().getServer());
        // Owed points are paid before the mark is set. A placer refunded while offline gets the
        // refund here at login.
        payOwed(p);
        // Restore or clear the mark to match the saved bounties.
        mark(p, b.on(p.getUUID()) != null);
    }

    /** Pays out banked points, unless the player is in a colony. */
    public static void payOwed(ServerPlayer p) {
        // Debts stay banked while the player is in a colony, because pay() refuses direct payment
        // there too. A later call can collect them.
        if (Colony.in(p)) {
            return;
        }
        Bounties b = get(p.level().getServer());
        // Removing the entry before paying means a debt is handed over at most once.
        Integer due = b.owed.remove(p.getUUID());
        if (due == null) {
            return;
        }
        b.setDirty();
        p.giveExperiencePoints(due);
        NoticePayload.send(p, Component.translatable("jjk.bounty.paid_away").withStyle(ChatFormatting.GOLD));
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && get(p.level().getServer()).on(p.getUUID()) != null) {
            mark(p, true);
        }
    }

}
