package com.melberel.jjk.client.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.melberel.jjk.JJK;
import com.melberel.jjk.network.CullingActionPayload;
import com.melberel.jjk.network.CullingBoardPayload;
import com.melberel.jjk.network.CullingMapPayload;
import com.melberel.jjk.network.FactionPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Client-side cache for the culling games: board, faction and map as last
 * sent by the server, plus the throttled requests for them. Everything is
 * static; the screens only read it.
 */
public final class CullingClient {
  private CullingClient() { }

  /** Dynamic texture holding the latest map. */
  public static final Identifier MAP_TEXTURE = JJK.id("dynamic/culling_map");

  /** Map width in chunks. */
  static final int MAP_CHUNKS = 193;
  /** Map width in pixels: four per chunk. */
  static final int MAP_PX = MAP_CHUNKS * 4;

  static final int UNEXPLORED = 0xFFE3D3B0;
  private static final int LAND = 0xFFD8C7A0;
  private static final int WATER = 0xFFB9B4A2;

  static boolean in;
  static boolean canRejoin;
  static int kills;
  static List<CullingBoardPayload.Row> rows = List.of();
  static String myBounty = "";

  // Latest map; each one replaces the last.
  @Nullable static CullingMapPayload map;
  static int mapOriginX, mapOriginZ;
  @Nullable private static DynamicTexture texture;

  // Times of the last board and map requests, for throttling.
  static double lastBoard = -100, lastMap = -100;

  /** Latest faction info from the server. */
  @Nullable static FactionPayload faction;

  public static void onFaction(FactionPayload p) { faction = p; }
  static double lastFaction = -100;

  static void requestFaction(boolean force) {
    // Limited to one request every 5 seconds unless forced, like the board and map requests.
    if (!force && Ui.now() - lastFaction < 5) return;
    lastFaction = Ui.now();
    send(10, "", 0);
  }

  public static boolean inGames() { return in; }
  public static boolean canRejoin() { return canRejoin; }

  public static void onBoard(CullingBoardPayload p) {
    in = p.in();
    canRejoin = p.canRejoin();
    kills = p.kills();
    myBounty = p.myBounty();
    // Highest points first, ties by name.
    var sorted = new ArrayList<>(p.rows());
    // The reversed comparator only covers points, so names with equal points stay in ascending
    // order.
    sorted.sort(Comparator.comparingInt(CullingBoardPayload.Row::points).reversed()
        .thenComparing(CullingBoardPayload.Row::name));
    rows = sorted;
  }

  /** Game ticks since the last map arrived. */
  static long mapAge() {
    var lvl = Minecraft.getInstance().level;
    // Clamped at 0 so a map stamped in another level's later time never gives a negative age.
    return lvl == null ? 0 : Math.max(0, lvl.getGameTime() - mapAt);
  }

  private static long mapAt;

  public static void onMap(CullingMapPayload p) {
    var lvl = Minecraft.getInstance().level;
    mapAt = lvl == null ? 0 : lvl.getGameTime();
    map = p;
    // The map spans 193 chunks with the centre chunk in the middle; 193/2 = 96 chunks on each
    // side.
    int minCcx = Math.floorDiv(p.centerX(), 16) - MAP_CHUNKS / 2;
    int minCcz = Math.floorDiv(p.centerZ(), 16) - MAP_CHUNKS / 2;
    mapOriginX = minCcx * 16;
    mapOriginZ = minCcz * 16;

    var img = new NativeImage(MAP_PX, MAP_PX, false);
    // Filled with the unexplored tone first so chunks without data show as paper.
    for (int y = 0; y < MAP_PX; y++)
      for (int x = 0; x < MAP_PX; x++) img.setPixel(x, y, UNEXPLORED);

    long[] keys = p.keys();
    byte[] cols = p.cols();
    for (int i = 0; i < keys.length; i++) {
      int px = (ChunkPos.getX(keys[i]) - minCcx) * 4;
      int pz = (ChunkPos.getZ(keys[i]) - minCcz) * 4;
      // Chunks whose 4x4 block would fall outside the image are skipped.
      if (px < 0 || pz < 0 || px + 4 > MAP_PX || pz + 4 > MAP_PX) continue;
      for (int p2 = 0; p2 < 16; p2++) {
        // Each chunk is a 4x4 block of pixels, one colour byte each.
        img.setPixel(px + (p2 & 3), pz + (p2 >> 2), relief(cols[i * 16 + p2] & 0xFF));
      }
    }

    var textures = Minecraft.getInstance().getTextureManager();
    // The texture is registered once and then refilled in place, so MAP_TEXTURE stays valid across
    // updates.
    if (texture == null) {
      texture = new DynamicTexture(() -> "jjk culling map", img);
      textures.register(MAP_TEXTURE, texture);
    } else {
      texture.setPixels(img);
    }
    texture.upload();
  }

  static boolean hasMap() { return map != null && texture != null; }

  /** Asks for the board, at most every 5 seconds unless forced. */
  static void requestBoard(boolean force) {
    if (!force && Ui.now() - lastBoard < 5) return;
    lastBoard = Ui.now();
    ClientPacketDistributor
        .sendToServer(new CullingActionPayload(0, "", 0));
  }

  /** Asks for the map, at most every 15 seconds unless forced. */
  static void requestMap(boolean force) {
    if (!force && Ui.now() - lastMap < 15) return;
    lastMap = Ui.now();
    ClientPacketDistributor
        .sendToServer(new CullingActionPayload(1, "", 0));
  }

  static void send(int kind, String target, int amount) {
    ClientPacketDistributor
        .sendToServer(new CullingActionPayload(kind, target, amount));
  }

  /**
   * Turns a packed map byte (colour id in the high bits, shade in the low two)
   * into a land or water tone scaled by the shade; 0 is unexplored.
   */
  static int relief(int packed) {
    if (packed == 0) return UNEXPLORED;
    int id = packed >> 2, shade = packed & 3;
    boolean water = id == MapColor.WATER.id;
    float s = switch (shade) {
      case 0 -> 0.88f;
      case 2 -> 1.06f;
      case 3 -> 0.78f;
      default -> 0.96f;
    };
    int base = water ? WATER : LAND;
    // Each channel is capped at 255 because shade 2 brightens by 6%.
    int r = Math.min(255, (int) (((base >> 16) & 0xFF) * s));
    int g = Math.min(255, (int) (((base >> 8) & 0xFF) * s));
    int b = Math.min(255, (int) ((base & 0xFF) * s));
    return 0xFF000000 | (r << 16) | (g << 8) | b;
  }
}
