/*
 * Gives each player a one-time treasure-style map, the "window report", shortly after they log in.
 * Login queues the player's UUID in PENDING with a tick countdown, the server tick counts it down
 * and calls give, and give marks a persisted flag before building the map. The map comes from a
 * freshly placed finger box when that option is on, otherwise from the nearest finger box, buried
 * treasure or jjk:sites structure. Finger-box maps are re-centred on a random point near the box,
 * store that point in custom data and get a dashed ring drawn into their pixels, which the player
 * tick handler keeps redrawing.
 */
package com.melberel.jjk.maps;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.util.Guard;
import com.melberel.jjk.world.SiteKind;
import com.melberel.jjk.world.SitePlacer;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.StructureTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Prediction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Static-only holder; PENDING is the one piece of mutable state, shared by the login, logout and
 * server-tick handlers.
 */
public final class WindowReports {
    /** flag so the kit map is only ever given once */
    public static final String FLAG = "jjk_window_report";
    /** ticks after login before the kit map is given */
    private static final int DELAY = 40;
    /**
     * Search radius passed to findNearestMapStructure for the buried-treasure lookup, in the same
     * units as SITE_RADIUS.
     */
    private static final int TREASURE_RADIUS = 50;
    /** search radius for the jjk:sites fallback */
    private static final int SITE_RADIUS = 6;
    private static final TagKey<Structure> JJK_SITES = TagKey.create(Registries.STRUCTURE, JJK.id("sites"));
    /**
     * Player UUID to server ticks left before the map is given; an entry leaves on logout or when
     * its count runs out.
     */
    private static final Map<UUID, Integer> PENDING = new HashMap<>();
    /**
     * Horizontal distance band for finger boxes; create squares OWN_MIN, and ownShrine's 176 plus
     * up to 144 spans the same 176 to 320 range.
     */
    static final int OWN_MIN = 176;
    static final int OWN_MAX = 320;

    /** Whether the own finger shrine option is on; false while the config isn't loaded yet. */
    static boolean ownShrineOn() {
        // Reading the option before the config is loaded throws IllegalStateException, which is
        // read as off.
        try {
            return Config.OWN_FINGER_SHRINE.get();
        } catch (IllegalStateException notLoaded) {
            return false;
        }
    }

    /**
     * Players already flagged are never queued; a relog before delivery resets the countdown to
     * DELAY, since put overwrites.
     */
    static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp && !given(sp)) PENDING.put(sp.getUUID(), DELAY);
    }

    /**
     * Dropping the entry means a player who leaves early is simply queued again on their next
     * login.
     */
    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING.remove(event.getEntity().getUUID());
    }

    static void onServerTick(ServerTickEvent.Post event) {
        Guard.accept("WindowReports.onServerTick", event, WindowReports::onServerTickBody);
    }

    private static void onServerTickBody(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) return;
        MinecraftServer server = event.getServer();
        // An explicit iterator lets finished entries be removed during the loop.
        Iterator<Map.Entry<UUID, Integer>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> e = it.next();
            // Starting from DELAY = 40, the value reaches 1 after 39 ticks, so on the 40th tick
            // left is 0 and the entry is handed over.
            int left = e.getValue() - 1;
            if (left > 0) {
                e.setValue(left);
                continue;
            }
            it.remove();
            // The player may have gone since queuing, so the UUID lookup can return null.
            ServerPlayer sp = server.getPlayerList().getPlayer(e.getKey());
            // force is false, so the flag and the GIVE_SPAWN_MAP option are checked again here.
            if (sp != null && !sp.isRemoved()) give(sp, false);
        }
    }

    /** The PlayerPersisted compound, created if missing. */
    private static CompoundTag persisted(Player p) {
        // A missing compound comes back as a detached empty one, so it is stored under the key for
        // later writes to persist.
        CompoundTag root = p.getPersistentData();
        CompoundTag tag = root.getCompoundOrEmpty("PlayerPersisted");
        if (!root.contains("PlayerPersisted")) root.put("PlayerPersisted", tag);
        return tag;
    }

    public static boolean given(Player p) {
        // Reads the flag without creating the compound.
        return p.getPersistentData().getCompoundOrEmpty("PlayerPersisted").getBooleanOr(FLAG, false);
    }

    /**
     * Give the kit map now. Returns the map handed over, or null when there was nothing to give
     * (already given, disabled, or no structure in reach).
     */
    public static @Nullable ItemStack give(ServerPlayer sp, boolean force) {
        // force skips both the already-given check and the config option.
        if (!force && (given(sp) || !Config.GIVE_SPAWN_MAP.get())) return null;
        ServerLevel level = sp.level().getServer().overworld();
        // outside the overworld, search from the overworld spawn
        BlockPos from = sp.level().dimension() == Level.OVERWORLD ? sp.blockPosition() : level.getRespawnData().pos();
        long t0 = System.nanoTime();
        // With the option on, a shrine is placed first; create runs only when all ten placement
        // tries fail.
        ItemStack map = ownShrineOn() ? ownShrine(level, from, sp.getRandom()) : null;
        if (map == null) map = create(level, from);
        persisted(sp).putBoolean(FLAG, true); // the offer is spent whatever came of it
        JJK.devLog("[WindowReport] {} for {} in {} ms", map == null ? "no target in range - no map" : "map drawn up", sp.getName().getString(), (System.nanoTime() - t0) / 1_000_000L);
        if (map == null) return null;
        // The copy is taken first because adding the stack to the inventory can shrink the
        // original.
        ItemStack copy = map.copy();
        if (!sp.getInventory().add(map)) sp.drop(map, false, Prediction.SERVER_ONLY);
        sp.level().playSound(null, sp.getX(), sp.getY(), sp.getZ(), SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.8F, 0.9F);
        return copy;
    }

    /**
     * The nearest target worth a map: a finger box, buried treasure, or a jjk:sites structure.
     * Null when nothing is in reach.
     */
    public static @Nullable ItemStack create(ServerLevel level, BlockPos from) {
        // finger boxes are searched from the spawn point; ones too close to the player are skipped
        BlockPos spawn = level.getRespawnData().pos();
        // With the last argument true each found box is claimed as referenced, so the repeated
        // searches below move on to further boxes.
        BlockPos box = level.findNearestMapStructure(FINGER_BOXES, spawn, 12, true);
        // At most three re-searches while the box is within OWN_MIN horizontally; e.g. a box 150
        // blocks away gives 22500 < 30976 and is skipped.
        for (int k = 0; k < 3 && box != null && box.distSqr(from.atY(box.getY())) < (double) OWN_MIN * OWN_MIN; k++)
            box = level.findNearestMapStructure(FINGER_BOXES, spawn, 12, true);
        // A box still too close after the retries is dropped and the treasure search runs instead.
        if (box != null && box.distSqr(from.atY(box.getY())) < (double) OWN_MIN * OWN_MIN) box = null;
        if (box != null) {
            ItemStack map = circleMap(level, box);
            FingerSeal.key(map, box);
            return map;
        }
        // Unlike the finger boxes, treasure and sites are searched from the player's position.
        BlockPos target = level.findNearestMapStructure(StructureTags.ON_TREASURE_MAPS, from, TREASURE_RADIUS, true);
        boolean treasure = target != null;
        // The site fallback does not skip known structures, so the same site can appear on many
        // maps.
        if (!treasure) target = level.findNearestMapStructure(JJK_SITES, from, SITE_RADIUS, false);
        if (target == null) return null;
        JJK.devLog("[WindowReport] target {} at {} ({} blocks away)", treasure ? "buried treasure" : "JJK structure", target.toShortString(), (int) Math.sqrt(target.distSqr(from.atY(target.getY()))));
        // Zoom 1 for treasure, 2 for a site, giving the site map a wider view.
        ItemStack map = MapItem.create(level, target.getX(), target.getZ(), treasure ? (byte) 1 : (byte) 2, true, true);
        MapItem.renderBiomePreviewMap(level, map);
        MapItemSavedData.addTargetDecoration(map, target, "+", MapSetup.WINDOW_REPORT);
        WindowReports.dress(map, "window_report", treasure ? "item.jjk.window_report.lore" : "item.jjk.window_report.lore_site");
        return map;
    }

    /**
     * Place a finger box 176 to 320 blocks from the given position, claim its barrel and return a
     * circle map for it. Null when no placement with a barrel succeeded in ten tries.
     */
    public static @Nullable ItemStack ownShrine(ServerLevel level, BlockPos from, RandomSource r) {
        // Each try draws a fresh angle, distance, facing and placement seed.
        for (int tries = 0; tries < 10; tries++) {
            // e.g. a = 0 and dist = 200 gives an offset of (200, 0, 0).
            double a = r.nextDouble() * Math.PI * 2.0, dist = 176 + r.nextDouble() * 144;
            BlockPos at = from.offset((int) (Math.cos(a) * dist), 0, (int) (Math.sin(a) * dist));
            Direction facing = Direction.Plane.HORIZONTAL.getRandomDirection(r);
            List<StructurePiece> pieces = SitePlacer.place(level, SiteKind.FINGER_BOX, at, facing, r.nextLong(), 0, false);
            // A null piece list means the placement failed; the next try starts over.
            if (pieces == null) continue;
            BoundingBox bb = StructurePiece.createBoundingBox(pieces.stream());
            BlockPos barrel = null;
            // Scans every block inside the combined bounds of all placed pieces and keeps the
            // first barrel.
            for (BlockPos q : BlockPos.betweenClosed(bb.minX(), bb.minY(), bb.minZ(), bb.maxX(), bb.maxY(), bb.maxZ()))
                if (level.getBlockState(q).is(Blocks.BARREL)) {
                    // betweenClosed reuses one mutable position, so the hit must be copied.
                    barrel = q.immutable();
                    break;
                }
            if (barrel == null) continue;
            FingerSeal.claimOwn(level, barrel);
            ItemStack map = circleMap(level, barrel);
            FingerSeal.key(map, barrel);
            JJK.devLog("[WindowReport] own finger shrine at {} ({} blocks away, try {})", barrel.toShortString(),
                    (int) Math.sqrt(barrel.distSqr(from.atY(barrel.getY()))), tries + 1);
            return map;
        }
        return null;
    }

    /** structure tag of the finger boxes */
    static final TagKey<Structure> FINGER_BOXES = TagKey.create(Registries.STRUCTURE, JJK.id("finger_boxes"));
    static final int BOX_RADIUS = 6;
    /**
     * Ring radius in blocks; stampCircle divides it by the map scale to get pixels.
     */
    public static final int AREA = 60;
    public static final int FUZZ = 36;

    /* ================= the finger map ================= */

    static final String CIRCLE = "jjk_circle", CIRCLE_X = "x", CIRCLE_Z = "z";

    /** A map centred on a random point 8 to 36 blocks from the box, with a ring drawn round that point. */
    static ItemStack circleMap(ServerLevel level, BlockPos box) {
        RandomSource r = level.getRandom();
        // The centre lies 8 to 36 blocks from the box, always inside the 60-block ring, so the box
        // stays within the circle.
        double a = r.nextDouble() * Math.PI * (double) 2.0F, d = 8 + r.nextDouble() * 28;
        int cx = box.getX() + (int) (Math.cos(a) * d), cz = box.getZ() + (int) (Math.sin(a) * d);
        byte zoom = 1;
        // zoom 1 means 2 blocks per pixel, so the ring is 30 pixels across in radius.
        ItemStack map = centredMap(level, cx, cz, zoom);
        MapItem.renderBiomePreviewMap(level, map);
        CompoundTag tag = new CompoundTag();
        tag.putInt(CIRCLE_X, cx);
        tag.putInt(CIRCLE_Z, cz);
        // The centre is kept in custom data so stampCircle can redraw the ring later from the item
        // alone.
        CustomData.update(DataComponents.CUSTOM_DATA, map, t -> t.put(CIRCLE, tag));
        stampCircle(level, map);
        // Fetched only to report in the log whether map data exists.
        MapItemSavedData data = MapItem.getSavedData(map, level);
        WindowReports.dress(map, "window_report", "item.jjk.window_report.lore_box");
        JJK.devLog("[WindowReport] box shrine at {}, circle round {} {} (map data {})", box.toShortString(), cx, cz, data != null);
        return map;
    }

    /**
     * A map CENTRED on the given point: vanilla snaps the centre to the zoom grid, so the
     * snapped record is re-centred and re-stored. If the saved-data round trip fails, the grid
     * map is kept.
     */
    static ItemStack centredMap(ServerLevel level, int cx, int cz, byte zoom) {
        // Vanilla snaps the centre to a 256-block grid at zoom 1; e.g. cx = 300 is stored as 320,
        // and the lines below write 300 back.
        ItemStack map = MapItem.create(level, cx, cz, zoom, true, true);
        MapId id = map.get(DataComponents.MAP_ID);
        MapItemSavedData snapped = id == null ? null : level.getMapData(id);
        if (snapped == null) return map;
        try {
            NbtOps ops = NbtOps.INSTANCE;
            // The saved data is round-tripped through its codec as NBT so the centre fields can be
            // overwritten and the record rebuilt under the same id.
            CompoundTag tag = (CompoundTag) MapItemSavedData.CODEC.encodeStart(ops, snapped).getOrThrow();
            tag.putInt("xCenter", cx);
            tag.putInt("zCenter", cz);
            level.setMapData(id, MapItemSavedData.CODEC.parse(ops, tag).getOrThrow());
        } catch (RuntimeException e) {
            JJK.LOGGER.warn("[WindowReport] couldn't centre the map ({}), keeping the grid one", e.toString());
        }
        return map;
    }

    /** Draw the ring into the map's colours: a dashed red line with a black edge beside it. */
    public static void stampCircle(ServerLevel level, ItemStack map) {
        CustomData custom = map.get(DataComponents.CUSTOM_DATA);
        // Maps without custom data, without the circle tag or without saved data are left
        // untouched.
        if (custom == null) return;
        CompoundTag c = custom.copyTag().getCompound(CIRCLE).orElse(null);
        if (c == null) return;
        MapItemSavedData data = MapItem.getSavedData(map, level);
        if (data == null) return;
        int cx = c.getIntOr(CIRCLE_X, 0), cz = c.getIntOr(CIRCLE_Z, 0);
        // Blocks per pixel; e.g. scale 1 gives 2, so a centre 20 blocks east of the map centre
        // lands at px = 74.
        int scale = 1 << data.scale;
        double px = 64 + (cx - data.centerX) / (double) scale;
        double pz = 64 + (cz - data.centerZ) / (double) scale;
        // Radius in pixels, never below 9; 60 blocks at 16 blocks per pixel would be 3.75, so 9 is
        // used.
        double rad = Math.max(9, (double) AREA / scale);
        byte red = MapColor.COLOR_RED.getPackedId(MapColor.Brightness.HIGH);
        byte ink = MapColor.COLOR_BLACK.getPackedId(MapColor.Brightness.LOW);
        // Dash length in degrees, at least 10; with rad 30 the formula gives about 5.7 so 10 is
        // used, and with rad 9 it gives about 19.
        int dash = (int) Math.max(10, Math.toDegrees(3.0 / rad));
        // edge pixels are drawn black only where no red line pixel falls
        BitSet line = new BitSet(128 * 128), edge = new BitSet(128 * 128);
        for (int i = 0; i < 360; i++) {
            // Every other dash-length run of degrees is skipped, which leaves the gaps.
            if ((i / dash) % 2 == 1) continue;
            double t = Math.toRadians(i);
            // w takes exactly -0.8, 0 and 0.8; the middle pass draws the red line and the outer
            // two the black edge.
            for (double w = -0.8; w <= 0.8; w += 0.8) {
                int x = (int) Math.round(px + Math.cos(t) * (rad + w)), z = (int) Math.round(pz + Math.sin(t) * (rad + w));
                // Pixels off the 128 by 128 map are dropped; the index is x + z * 128.
                if (x >= 0 && x < 128 && z >= 0 && z < 128) (w == 0 ? line : edge).set(x + z * 128);
            }
        }
        // Edge pixels go first and only where no line pixel falls, then the line is drawn;
        // updateColor marks changed pixels dirty so clients receive them.
        for (int i = edge.nextSetBit(0); i >= 0; i = edge.nextSetBit(i + 1)) if (!line.get(i)) data.updateColor(i % 128, i / 128, ink);
        for (int i = line.nextSetBit(0); i >= 0; i = line.nextSetBit(i + 1)) data.updateColor(i % 128, i / 128, red);
    }

    /** Re-stamp the ring on held maps every tick and on the whole inventory once a second. */
    static void onPlayerTick(PlayerTickEvent.Post event) {
        Guard.accept("WindowReports.onPlayerTick", event, WindowReports::onPlayerTickBody);
    }

    private static void onPlayerTickBody(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Once a second the whole inventory is redrawn; on the other 19 ticks only the two hands
        // are.
        if (sp.tickCount % 20 == 7) {
            Inventory inv = sp.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack st = inv.getItem(i);
                // Only filled maps with custom data are passed on; stampCircle itself skips maps
                // without the circle tag.
                if (st.is(Items.FILLED_MAP) && st.has(DataComponents.CUSTOM_DATA)) stampCircle(sp.level(), st);
            }
        } else {
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack st = sp.getItemInHand(hand);
                if (st.is(Items.FILLED_MAP) && st.has(DataComponents.CUSTOM_DATA)) stampCircle(sp.level(), st);
            }
        }
    }

    /**
     * The name key turns a "window_report_" prefix into "window_report."; e.g. "window_report_box"
     * becomes item.jjk.window_report.box, while plain "window_report" stays as it is.
     */
    public static void dress(ItemStack map, String key, String loreKey) {
        map.set(DataComponents.ITEM_MODEL, JJK.id(key));
        map.set(DataComponents.ITEM_NAME, Component.translatable("item.jjk." + key.replace("window_report_", "window_report.")));
        // The lore line is dark purple and explicitly not italic.
        map.set(DataComponents.LORE, new ItemLore(List.of(Component.translatable(loreKey)
                .withStyle((UnaryOperator<Style>) s -> s.withColor(ChatFormatting.DARK_PURPLE).withItalic(false)))));
    }

    private WindowReports() {
    }
}
