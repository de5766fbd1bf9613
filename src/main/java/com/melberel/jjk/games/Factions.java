package com.melberel.jjk.games;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.armor.MaskedIdentity;
import com.melberel.jjk.colony.Colony;
import com.melberel.jjk.entity.Minions;
import com.melberel.jjk.entity.npc.NpcRelations;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.network.FactionPayload;
import com.melberel.jjk.network.FactionTagsPayload;
import com.melberel.jjk.network.InvitePayload;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.sorcerer.JJKTrigger;
import com.melberel.jjk.util.Guard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Player factions: founded by a player, joined by invitation, and left again.
 * Members wear the faction's EMBLEM in their nametag (a glyph in a colour - see
 * {@link #ICONS}), and while friendly fire is off, cursed damage between members
 * is cancelled.
 */
@EventBusSubscriber(modid = "jjk")
public final class Factions extends SavedData {

    public static final int MAX_NAME = 24;
    public static final int MAX_MEMBERS = 12;
    /** XP levels a rename costs outside creative. */
    public static final int RENAME_LEVELS = 5;

    /** The emblem any faction bears: a glyph in a colour. Each glyph/colour pair
     *  is held by at most one faction. */
    public static final String[] ICONS = {
            "★", "✦", "☯", "✿", "☠", "⚔", "♠", "♣",
            "♥", "♦", "☀", "☾", "⚡", "✚", "❖", "⛩"
    };
    public static final int[] COLOURS = {
            0xD8343A, 0xE8873A, 0xE8C547, 0x8FD14F,
            0x3FA34D, 0x2FB5A5, 0x4FC8E8, 0x3D6BE0,
            0x6A5FE0, 0x9A4FD8, 0xD54FB5, 0xF08BB0,
            0xF2F2F2, 0xA8A8B0, 0x9A6A3A, 0x55555F
    };
    public static final String[] COLOUR_NAMES = {
            "Crimson", "Amber", "Gold", "Lime", "Jade", "Teal", "Sky", "Azure",
            "Indigo", "Violet", "Magenta", "Blossom", "Bone", "Ash", "Umber", "Ink"
    };

    public static final class Faction {
        public String name;
        public UUID owner;
        /** uuid -> name, in join order. */
        public final Map<UUID, String> members = new LinkedHashMap<>();
        /** Off by default; while off, members' cursed damage to each other is cancelled. */
        public boolean friendlyFire;
        /** Emblem: index into {@link #ICONS} and {@link #COLOURS}, unique per faction. */
        public int icon;
        public int colour;

        Faction(String name, UUID owner) {
            this.name = name;
            this.owner = owner;
        }
    }

    final Map<String, Faction> factions = new LinkedHashMap<>();
    /** invitee uuid -> faction names (lowercased) awaiting an answer. */
    final Map<UUID, Set<String>> invites = new LinkedHashMap<>();

    public static final SavedDataType<Factions> TYPE = new SavedDataType<>(JJK.id("factions"),
            Factions::new, CompoundTag.CODEC.xmap(Factions::load, Factions::save));

    public static Factions get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    private static Factions load(CompoundTag tag) {
        Factions fs = new Factions();
        for (Tag t : tag.getListOrEmpty("factions")) {
            if (!(t instanceof CompoundTag c)) continue;
            try {
                Faction f = new Faction(c.getStringOr("name", "?"),
                        UUID.fromString(c.getStringOr("owner", "")));
                f.friendlyFire = c.getBooleanOr("ff", false);
                // Missing fields read as -1 and get a fresh emblem below.
                f.icon = c.getIntOr("icon", -1);
                f.colour = c.getIntOr("colour", -1);
                for (Tag m : c.getListOrEmpty("members")) {
                    if (m instanceof CompoundTag mc) {
                        f.members.put(UUID.fromString(mc.getStringOr("id", "")),
                                mc.getStringOr("name", "?"));
                    }
                }
                // A faction with no members is dropped on load, just as leave() removes the last
                // member's faction.
                if (f.members.isEmpty()) continue;
                // Out-of-range indices, or an emblem already claimed by a faction loaded earlier,
                // get a fresh pair, and the data is marked dirty so the repair is saved. Whichever
                // faction is loaded first keeps a contested pair.
                if (f.icon < 0 || f.icon >= ICONS.length || f.colour < 0
                        || f.colour >= COLOURS.length || fs.pairTaken(f.icon, f.colour, null)) {
                    fs.assignEmblem(f);
                    fs.setDirty();
                }
                // Factions are keyed by trimmed, lowercased name, so names differing only in case
                // or outer spaces collide and the later one in the list overwrites the earlier.
                fs.factions.put(key(f.name), f);
            } catch (IllegalArgumentException ignored) {
                // An unreadable uuid drops this faction.
            }
        }
        for (Tag t : tag.getListOrEmpty("invites")) {
            if (!(t instanceof CompoundTag c)) continue;
            try {
                Set<String> set = new LinkedHashSet<>();
                for (Tag n : c.getListOrEmpty("to")) n.asString().ifPresent(set::add);
                // A set read with a bad id is discarded. Names in it that match no faction are
                // kept here and filtered out by invitesFor().
                fs.invites.put(UUID.fromString(c.getStringOr("id", "")), set);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return fs;
    }

    private CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Faction f : factions.values()) {
            CompoundTag c = new CompoundTag();
            c.putString("name", f.name);
            c.putString("owner", f.owner.toString());
            c.putBoolean("ff", f.friendlyFire);
            c.putInt("icon", f.icon);
            c.putInt("colour", f.colour);
            ListTag ms = new ListTag();
            for (var m : f.members.entrySet()) {
                CompoundTag mc = new CompoundTag();
                mc.putString("id", m.getKey().toString());
                mc.putString("name", m.getValue());
                ms.add(mc);
            }
            c.put("members", ms);
            list.add(c);
        }
        tag.put("factions", list);
        ListTag inv = new ListTag();
        for (var e : invites.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.putString("id", e.getKey().toString());
            ListTag to = new ListTag();
            for (String s : e.getValue()) to.add(StringTag.valueOf(s));
            c.put("to", to);
            inv.add(c);
        }
        tag.put("invites", inv);
        return tag;
    }

    static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    @Nullable
    public Faction of(UUID id) {
        for (Faction f : factions.values()) if (f.members.containsKey(id)) return f;
        return null;
    }

    @Nullable
    public Faction named(String name) {
        return factions.get(key(name));
    }

    public List<String> invitesFor(UUID id) {
        List<String> out = new ArrayList<>();
        for (String k : invites.getOrDefault(id, Set.of())) {
            Faction f = factions.get(k);
            if (f != null) out.add(f.name);
        }
        return out;
    }

    /** Both halves identical would leave two nametags indistinguishable. */
    public boolean pairTaken(int icon, int colour, @Nullable Faction except) {
        for (Faction f : factions.values()) {
            if (f != except && f.icon == icon && f.colour == colour) return true;
        }
        return false;
    }

    /** Every emblem already claimed, as packed ids. */
    public List<Integer> takenPairs() {
        List<Integer> out = new ArrayList<>();
        for (Faction f : factions.values()) out.add(pack(f));
        return out;
    }

    /** A random free emblem; falls back to the first pair when every one is taken. */
    void assignEmblem(Faction f) {
        List<int[]> free = new ArrayList<>();
        for (int i = 0; i < ICONS.length; i++)
            for (int c = 0; c < COLOURS.length; c++)
                if (!pairTaken(i, c, f)) free.add(new int[]{i, c});
        // There are 16 x 16 = 256 pairs. Once every pair is held, further factions all share pair
        // 0/0, so uniqueness holds only up to 256 factions.
        int[] pick = free.isEmpty() ? new int[]{0, 0}
                : free.get(ThreadLocalRandom.current().nextInt(free.size()));
        f.icon = pick[0];
        f.colour = pick[1];
    }

    /** icon and colour in one int, for the payload and for callers that only
     *  carry a number around. */
    public static int pack(Faction f) {
        // Icon sits above bit 8 and colour in the low byte, so colour must stay below 256; for
        // example icon 3, colour 5 packs to 0x305, which is 773.
        return (f.icon << 8) | f.colour;
    }

    /** The emblem as a nametag appendix: a glyph in a colour. Indices are wrapped
     *  into range so any packed id is safe. */
    public static MutableComponent emblem(int packed) {
        // Math.floorMod keeps the index in range even for negative or oversized packed ids, so a
        // stale or foreign client value can never throw.
        int icon = Math.floorMod(packed >> 8, ICONS.length);
        int colour = Math.floorMod(packed & 0xFF, COLOURS.length);
        return Component.literal(ICONS[icon]).withColor(COLOURS[colour]);
    }

    /** Client-side copy of every tagged player's packed emblem. */
    public static final Map<UUID, Integer> CLIENT_TAGS = new ConcurrentHashMap<>();

    /**
     * True when {@code dealer} and {@code victim} are allies and their faction has
     * friendly fire off.
     */
    public static boolean shielded(@Nullable Entity dealer, @Nullable Entity victim) {
        if (!allies(dealer, victim)) return false;
        // allies() returned true, so dealer is a server-side player and of() finds a faction here;
        // the null check is a guard only.
        Faction f = Factions.get(dealer.level().getServer()).of(dealer.getUUID());
        return f != null && !f.friendlyFire;
    }

    /** Whether player factions are switched on in the server config. */
    public static boolean enabled() {
        return Config.get(Config.PLAYER_FACTIONS, true);
    }

    /** Two different players, server side, in the same faction; never while factions are off. */
    public static boolean allies(@Nullable Entity a, @Nullable Entity b) {
        if (!(a instanceof Player pa) || !(b instanceof Player pb) || a == b || a.level().isClientSide())
            return false;
        if (!enabled()) return false;
        // No alliance counts while either is in a colony.
        if (Colony.in(a) || Colony.in(b)) return false;
        Faction f = Factions.get(pa.level().getServer()).of(pa.getUUID());
        return f != null && f.members.containsKey(pb.getUUID());
    }

    // =========================================================================
    // Actions (server-side)
    // =========================================================================

    public boolean create(ServerPlayer p, String raw) {
        if (!enabled()) return fail(p, "Factions are off on this server.");
        // Runs of whitespace collapse to one space before the length check, so "a   b" counts as 3
        // characters.
        String name = raw == null ? "" : raw.trim().replaceAll("\\s+", " ");
        // One faction per player.
        if (of(p.getUUID()) != null) return fail(p, "You're already in a faction.");
        if (name.isEmpty() || name.length() > MAX_NAME) return fail(p, "A faction name is 1-" + MAX_NAME + " characters.");
        // The allowed characters are Unicode letters and digits, space, apostrophe, underscore,
        // hyphen, '!', '?' and '.'.
        if (!name.matches("[\\p{L}\\p{N} '_\\-!?.]+")) return fail(p, "Letters, numbers and spaces only.");
        // The check uses the lowercased key, so "Foo" is refused if "foo" exists.
        if (factions.containsKey(key(name))) return fail(p, "That name is taken.");

        Faction f = new Faction(name, p.getUUID());
        f.members.put(p.getUUID(), p.getGameProfile().name());
        assignEmblem(f);
        factions.put(key(name), f);
        // A founder cannot hold pending invites to other factions, because accept() would refuse
        // them anyway.
        invites.remove(p.getUUID());
        setDirty();
        sync(p);
        broadcastTags(p.level().getServer());
        Fx.actionBar(p, "Founded " + name + ".", 0x8FE07A);
        JJKTrigger.fire(p, "faction_found");
        Fx.sound(p.level(), p.position(), SoundEvents.VILLAGER_WORK_CARTOGRAPHER, 1.0F, 0.9F);
        return true;
    }

    public boolean invite(ServerPlayer from, ServerPlayer to) {
        if (!enabled()) return fail(from, "Factions are off on this server.");
        Faction f = of(from.getUUID());
        if (f == null) return fail(from, "You're not in a faction.");
        // Self-invites are ignored without a message.
        if (from == to) return false;
        if (f.members.containsKey(to.getUUID())) return fail(from, to.getGameProfile().name() + " is already with you.");
        // The member cap is checked here and again in accept(), because members can join between
        // an invite and its answer.
        if (f.members.size() >= MAX_MEMBERS) return fail(from, "A faction holds " + MAX_MEMBERS + " at most.");

        // Invites store the lowercased key, so a rename must rewrite them, as rename() does.
        invites.computeIfAbsent(to.getUUID(), k -> new LinkedHashSet<>()).add(key(f.name));
        setDirty();
        Fx.actionBar(from, "Invited " + to.getGameProfile().name() + ".", 0x8FE07A);
        Fx.actionBar(to, from.getGameProfile().name() + " invited you to " + f.name + " - open the J menu.", 0xE0B44A);
        Fx.sound(to.level(), to.position(), SoundEvents.NOTE_BLOCK_BELL.value(), 0.7F, 1.2F);
        PacketDistributor.sendToPlayer(to,
                new InvitePayload(from.getStringUUID(), from.getGameProfile().name(), f.name));
        sync(to);
        return true;
    }

    public boolean accept(ServerPlayer p, String name) {
        if (!enabled()) return fail(p, "Factions are off on this server.");
        Faction f = named(name);
        Set<String> mine = invites.getOrDefault(p.getUUID(), Set.of());
        // Both a live faction and a matching pending invite are required; an invite left behind
        // after a faction was renamed or closed counts as gone.
        if (f == null || !mine.contains(key(name))) return fail(p, "That invitation is gone.");
        if (of(p.getUUID()) != null) return fail(p, "Leave your faction first.");
        if (f.members.size() >= MAX_MEMBERS) return fail(p, "That faction is full.");

        f.members.put(p.getUUID(), p.getGameProfile().name());
        // Accepting clears every pending invite, not only the accepted one.
        invites.remove(p.getUUID());
        setDirty();
        Fx.actionBar(p, "You joined " + f.name + ".", 0x8FE07A);
        tellMembers(p.level().getServer(), f, p.getGameProfile().name() + " joined " + f.name + ".");
        broadcastTags(p.level().getServer());
        return true;
    }

    public void decline(ServerPlayer p, String name) {
        Set<String> mine = invites.get(p.getUUID());
        if (mine != null && mine.remove(key(name))) setDirty();
    }

    public boolean leave(ServerPlayer p) {
        Faction f = of(p.getUUID());
        if (f == null) return false;
        f.members.remove(p.getUUID());
        if (f.members.isEmpty()) {
            // The faction is removed from the map before members are told, so only remaining
            // members are reached, and there are none here.
            factions.remove(key(f.name)); // Last one out closes the door.
            // Invites to a closed faction are removed so that a new faction of the same name does
            // not inherit them.
            for (Set<String> s : invites.values()) s.remove(key(f.name));
        } else if (f.owner.equals(p.getUUID())) {
            // members is a LinkedHashMap in join order, so the first key is the longest-standing
            // remaining member.
            f.owner = f.members.keySet().iterator().next(); // The oldest member inherits.
        }
        setDirty();
        sync(p);
        Fx.actionBar(p, "You left " + f.name + ".", 0xE0B44A);
        tellMembers(p.level().getServer(), f, p.getGameProfile().name() + " left " + f.name + ".");
        // The leaver's tag goes away because broadcastTags() builds the whole map from scratch.
        broadcastTags(p.level().getServer());
        return true;
    }

    /**
     * The faction this player may command, or null with a line already said.
     */
    @Nullable
    private Faction led(ServerPlayer p) {
        Faction f = of(p.getUUID());
        if (f == null) {
            fail(p, "You're not in a faction.");
            return null;
        }
        if (!f.owner.equals(p.getUUID())) {
            fail(p, "Only the founder can do that.");
            return null;
        }
        return f;
    }

    /** Costs {@link #RENAME_LEVELS} XP levels outside creative. */
    public boolean rename(ServerPlayer p, String raw) {
        Faction f = led(p);
        if (f == null) return false;
        String name = raw == null ? "" : raw.trim().replaceAll("\\s+", " ");
        if (name.isEmpty() || name.length() > MAX_NAME) return fail(p, "A faction name is 1-" + MAX_NAME + " characters.");
        if (!name.matches("[\\p{L}\\p{N} '_\\-!?.]+")) return fail(p, "Letters, numbers and spaces only.");
        // An exact repeat is a no-op. A change of case only still passes, because other == f.
        if (name.equals(f.name)) return false;
        Faction other = factions.get(key(name));
        if (other != null && other != f) return fail(p, "That name is taken.");
        // XP is checked and taken only after every other validation, so a refused rename costs
        // nothing.
        if (!p.isCreative() && p.experienceLevel < RENAME_LEVELS)
            return fail(p, "Renaming costs " + RENAME_LEVELS + " XP levels.");
        if (!p.isCreative()) p.giveExperienceLevels(-RENAME_LEVELS);

        // The old key must be read before f.name changes, or the map entry could not be removed.
        String oldKey = key(f.name);
        factions.remove(oldKey);
        String old = f.name;
        f.name = name;
        factions.put(key(name), f);
        // Pending invites follow the faction to its new key.
        for (Set<String> s : invites.values()) if (s.remove(oldKey)) s.add(key(name));
        setDirty();
        Fx.sound(p.level(), p.position(), SoundEvents.VILLAGER_WORK_CARTOGRAPHER, 1.0F, 1.1F);
        tellMembers(p.level().getServer(), f, old + " is now " + name + ".");
        return true;
    }

    public boolean setFriendlyFire(ServerPlayer p, boolean on) {
        Faction f = led(p);
        // Setting the current value again returns false without a sound or a message.
        if (f == null || f.friendlyFire == on) return false;
        f.friendlyFire = on;
        setDirty();
        Fx.sound(p.level(), p.position(), on ? SoundEvents.CHAIN_BREAK : SoundEvents.CHAIN_PLACE, 0.8F, on ? 0.8F : 1.2F);
        tellMembers(p.level().getServer(), f, on ? "Friendly fire is on." : "Friendly fire is off.");
        return true;
    }

    public boolean setEmblem(ServerPlayer p, int icon, int colour) {
        Faction f = led(p);
        // Out-of-range indices are refused without a message.
        if (f == null || icon < 0 || icon >= ICONS.length || colour < 0 || colour >= COLOURS.length) return false;
        // The faction's own current pair is excluded, so re-picking the same emblem succeeds.
        if (pairTaken(icon, colour, f)) return fail(p, "Another faction bears that emblem.");
        f.icon = icon;
        f.colour = colour;
        setDirty();
        Fx.sound(p.level(), p.position(), SoundEvents.UI_LOOM_TAKE_RESULT, 1.0F, 1.0F);
        tellMembers(p.level().getServer(), f, "A new emblem for " + f.name + ".");
        broadcastTags(p.level().getServer());
        return true;
    }

    /** Everyone's packed emblem id to everyone's clients; players without one are
     *  absent from the map. Called wherever membership or an emblem changes. */
    public void broadcastTags(MinecraftServer server) {
        Map<String, Integer> tags = new LinkedHashMap<>();
        for (Faction f : factions.values())
            for (UUID id : f.members.keySet()) tags.put(id.toString(), pack(f));
        // The whole map goes to every client each time. On the client it fills CLIENT_TAGS, which
        // onNameFormat reads.
        PacketDistributor.sendToAllPlayers(new FactionTagsPayload(tags));
        // The tag is part of the name, so nameplates must refresh.
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) sp.refreshDisplayName();
    }

    private void tellMembers(MinecraftServer server, Faction f, String text) {
        for (UUID id : f.members.keySet()) {
            // Offline members get nothing; onLogin resyncs them later.
            ServerPlayer m = server.getPlayerList().getPlayer(id);
            if (m != null) {
                Fx.actionBar(m, text, 0x8FE07A);
                sync(m);
            }
        }
    }

    /** Tells the player why a command was refused, and returns false. */
    private static boolean fail(ServerPlayer p, String why) {
        Fx.actionBar(p, why, 0xFF6060);
        return false;
    }

    public void sync(ServerPlayer p) {
        PacketDistributor.sendToPlayer(p, FactionPayload.of(this, p));
    }

    // =========================================================================
    // Events
    // =========================================================================

    /**
     * On login: refresh the stored member name, then sync this player and
     * re-broadcast everyone's tags.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Factions fs = get(p.level().getServer());
        Faction f = fs.of(p.getUUID());
        // Names change; membership follows the uuid, so refresh the stored copy.
        if (f != null && !p.getGameProfile().name().equals(f.members.get(p.getUUID()))) {
            f.members.put(p.getUUID(), p.getGameProfile().name());
            fs.setDirty();
        }
        fs.sync(p);
        fs.broadcastTags(p.level().getServer());
    }

    /** Appends the faction emblem to the player's display name, or hides the name under the shadow hood. */
    @SubscribeEvent
    public static void onNameFormat(PlayerEvent.NameFormat event) {
        Player p = event.getEntity();
        // The shadow hood hides who wears it: only its filler shows, without the faction emblem.
        if (MaskedIdentity.masked(p)) {
            event.setDisplayname(MaskedIdentity.hiddenName(p));
            return;
        }
        // The client reads its synced copy and the server reads the saved data. With no server, or
        // no faction, no emblem is added.
        Integer tag = p.level().isClientSide() ? CLIENT_TAGS.get(p.getUUID())
                : (p.level().getServer() == null ? null
                   : Factions.get(p.level().getServer()).of(p.getUUID()) == null ? null
                     : pack(Factions.get(p.level().getServer()).of(p.getUUID())));
        if (tag != null) event.setDisplayname(event.getDisplayname().copy()
                .append(" ").append(emblem(tag)));
    }

    /**
     * Cancels cursed damage between members of a faction whose friendly fire is off.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        Guard.accept("Factions.onIncomingDamage", event, Factions::onIncomingDamageBody);
    }

    private static void onIncomingDamageBody(LivingIncomingDamageEvent event) {
        var victim = event.getEntity();
        if (!(victim instanceof Player) || victim.level().isClientSide()) return;
        var src = event.getSource();
        // Resolve the damage to the entity responsible for it.
        var who = NpcRelations.principal(src.getEntity());
        // Self-damage is never shielded.
        if (who == null || who == victim || !shielded(who, victim)) return;
        // Only cursed damage is blocked; anything else hits allies like anyone else.
        if (cursed(src)) event.setCanceled(true);
    }

    /**
     * True for technique, domain, soul and world-slash damage, and for damage carried
     * by an owned minion that is not itself the source.
     */
    public static boolean cursed(DamageSource src) {
        if (src.is(ModDamage.TECHNIQUE)
                || src.is(ModDamage.DOMAIN)
                || src.is(ModDamage.SOUL)
                || src.is(ModDamage.WORLD_SLASH)) {
            return true;
        }
        var direct = src.getDirectEntity();
        // Indirect damage counts as cursed only when the direct entity differs from the source and
        // has an owner in Minions.
        return direct != null && direct != src.getEntity()
                && Minions.hasOwner(direct);
    }
}
