/*
 * Tests the shutter-door technique in two stages: it reads the door model, animation and glowmask
 * resources to check their shape, then casts the doors twice on a husk target, once on the ground
 * and once in the air. plan queues every step through the step callback; cast adds seven steps per
 * run and is called once per height. The static fields carry state between steps: base is set in
 * the setup step and used by every later position, dummy is set when a run spawns its target and
 * read by the checks after the cast, and SAVED and savedLevel hold the player's techniques and
 * level until the last step puts them back.
 */
package com.melberel.jjk.client.r10;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.prop.TechniqueProp;
import com.melberel.jjk.technique.prop.TechniqueProps;
import com.melberel.jjk.util.Stun;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Shutter Doors: checks that the model is just the two door leaves with no frame, that the
 * animations fit the model and that the glowmask is empty, then casts the doors on a target
 * on the ground and on one in the air, checking the hit and taking a shot of each.
 */
public final class R10ShutterDoorsAutoTest {
    private R10ShutterDoorsAutoTest() {}

    /**
     * The floor block the runs stand on, four blocks above the reset position or the player; set
     * in plan's setup step, so every later step needs it to have run.
     */
    static BlockPos base;
    /**
     * Running tallies of passed and failed checks; nothing shown resets them.
     */
    static int pass;
    static int fail;
    /**
     * The husk from the latest run, replaced by each call to dummy(...) and read by the checks
     * that follow the cast.
     */
    static Mob dummy;

    /**
     * Wraps a server step so that any exception is logged and counted as one failed "step ran"
     * check instead of escaping the step.
     */
    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try { r.accept(p); } catch (Exception e) {
                JJK.LOGGER.error("[R10] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Counts the result and logs PASS or FAIL with the detail, which can be any object and is
     * shown through its string form.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R10] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    // ---- reads a JSON resource straight from the resource manager; null if it's missing ----

    static JsonObject json(Identifier id) throws Exception {
        // A missing resource gives null rather than an exception, so model() can still run its
        // checks and report empty results as failures.
        Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(id);
        if (res.isEmpty()) return null;
        try (InputStream in = res.get().open()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
    }

    /**
     * Each check below sees empty or -1 values when a file is missing, so a missing file fails its
     * checks rather than throwing; only a malformed file reaches the catch at the end.
     */
    static void model() {
        try {
            JsonObject geo = json(JJK.id("geckolib/models/entity/shutter_door.geo.json"));
            List<String> bones = new ArrayList<>();
            // -1 marks a leaf bone that was never found, so the 17-cube check below fails instead
            // of matching by accident.
            int cubesL = -1, cubesR = -1;
            if (geo != null) {
                for (JsonElement bone : geo.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject()
                        .getAsJsonArray("bones")) {
                    JsonObject b = bone.getAsJsonObject();
                    String name = b.get("name").getAsString();
                    bones.add(name);
                    int count = b.has("cubes") ? b.getAsJsonArray("cubes").size() : 0;
                    if (name.equals("door_l")) cubesL = count;
                    if (name.equals("door_r")) cubesR = count;
                }
            }
            // List equality also checks order: the bones must be exactly root, slab, door_l and
            // door_r in that sequence.
            check("#240 the doors' model is just the two doors (no frame bone)",
                    bones.equals(List.of("root", "slab", "door_l", "door_r")), bones);
            check("both leaves are whole (seals, window and panels)",
                    cubesL == 17 && cubesR == 17, cubesL + " / " + cubesR + " cubes");

            JsonObject anims = json(JJK.id("geckolib/animations/entity/shutter_door.animation.json"));
            Set<String> animated = new HashSet<>();
            Set<String> names = new HashSet<>();
            if (anims != null) {
                for (Map.Entry<String, JsonElement> e : anims.getAsJsonObject("animations").entrySet()) {
                    names.add(e.getKey());
                    JsonObject anim = e.getValue().getAsJsonObject();
                    if (anim.has("bones")) animated.addAll(anim.getAsJsonObject("bones").keySet());
                }
            }
            // The non-empty test keeps a missing or bone-less animation file from passing, since
            // containsAll of an empty set is always true.
            check("the animations only move bones the model has",
                    !animated.isEmpty() && bones.containsAll(animated), animated);
            check("appear / slam / hold / vanish are all there",
                    names.containsAll(List.of("appear", "slam", "hold", "vanish")), names);
            Optional<Resource> mask = Minecraft.getInstance().getResourceManager()
                    .getResource(JJK.id("textures/entity/shutter_door_glowmask.png"));
            // Stays -1 when the glowmask is missing, and drops to 0 only once the image opens,
            // which lets the detail tell a missing mask apart from a lit one.
            int lit = -1;
            if (mask.isPresent()) {
                try (InputStream in = mask.get().open(); NativeImage img = NativeImage.read(in)) {
                    lit = 0;
                    for (int y = 0; y < img.getHeight(); y++)
                        for (int x = 0; x < img.getWidth(); x++)
                            if (img.getPixel(x, y) >>> 24 != 0) lit++;
                }
            }
            check("no red lamp left glowing (the glowmask is there and empty)",
                    lit == 0, lit < 0 ? "glowmask missing" : lit + " lit px");
        } catch (Exception e) {
            JJK.LOGGER.error("[R10] shutter door model", e);
            check("read the shutter door model", false, e.toString());
        }
    }

    /**
     * Finds shutter-door props within 24 blocks of base on each axis; it works on either the
     * server level or the client level.
     */
    static List<TechniqueProp> doors(Level level) {
        return level.getEntitiesOfClass(TechniqueProp.class,
                new AABB(base).inflate(24),
                e -> e.getType() == TechniqueProps.SHUTTER_DOOR.get());
    }

    /**
     * The husk spawns dz blocks along z from the centre of base and up blocks above the floor;
     * gravity is off only when up > 0, so with up = 3 it hangs at base.y + 4 instead of falling.
     */
    static void dummy(ServerPlayer p, double dz, double up) {
        Husk z = EntityTypes.HUSK.create(p.level(), EntitySpawnReason.COMMAND);
        z.setNoAi(true);
        z.setNoGravity(up > 0);
        AttributeInstance hp = z.getAttribute(Attributes.MAX_HEALTH);
        // Both the max-health base and the current health are set to 1000, so the target survives
        // the hit and the damage can be read off as 1000 minus its health.
        if (hp != null) hp.setBaseValue(1000);
        z.setHealth(1000);
        z.snapTo(base.getX() + 0.5, base.getY() + 1 + up, base.getZ() + 0.5 + dz, 0f, 0f);
        p.level().addFreshEntity(z);
        dummy = z;
    }

    static void cast(BiConsumer<Integer, Runnable> step, Consumer<String> shot,
                             String where, double up, String name) {
        // Clears old mobs, puts the player on the centre of base facing yaw 180, which is toward
        // -z, and spawns the target 5 blocks that way (dz = -5).
        step.accept(5, () -> server(p -> {
            R5AutoTest.run(p, "kill @e[type=!player,distance=..60]");
            p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 180f, 0f);
            dummy(p, -5, up);
        }));
        step.accept(3, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            // Full CE and no cooldowns make each run start the same way, so the air run does not
            // depend on what the ground run spent.
            d.setCe(d.maxCe());
            d.clearCooldowns();
            Casting.press(p, d, new MoveRef("idle_death_gamble", "shutter_doors"), dummy);
        }));
        // the doors should be up by now
        step.accept(5, () -> server(p -> {
            var ds = doors(p.level());
            // Measures the door's height above the floor top, base.y + 1; with no doors it uses
            // -99 so the check fails. For example, a door at 65.02 over a base at y 64 gives 0.02,
            // which passes.
            double y = ds.isEmpty() ? -99 : ds.getFirst().getY() - (base.getY() + 1);
            check(where + ": the doors are one set piece standing on the ground",
                    ds.size() == 1 && Math.abs(y) < 0.05, ds.size() + " doors, y " + y);
            // step back and look down at the doors for the shot
            p.connection.teleport(base.getX() + 0.5, base.getY() + 2.2, base.getZ() - 1.0,
                    180f, 25f);
        }));
        // Passes only when the target has lost health and is also stunned; the detail prints the
        // damage to one decimal place.
        step.accept(1, () -> server(p -> check(where + ": the doors hit and pin the target",
                dummy.getHealth() < dummy.getMaxHealth() && Stun.isStunned(dummy),
                String.format("%.1f damage, stunned %s",
                        dummy.getMaxHealth() - dummy.getHealth(), Stun.isStunned(dummy)))));
        // the client should have exactly one door set piece to draw
        step.accept(1, () -> {
            ClientLevel level = Minecraft.getInstance().level;
            // Runs on the client rather than through server(...), so it checks the door copy the
            // client world holds; a null level fails the check.
            check(where + ": the client has the set piece to draw",
                    level != null && doors(level).size() == 1,
                    level == null ? "no level" : doors(level).size());
        });
        // the shot, once the doors have had time to animate
        step.accept(30, () -> shot.accept(name));
        step.accept(5, () -> server(p -> {
            // Expects the doors to have despawned on their own by now; the dummy is discarded
            // afterwards whatever the result.
            check(where + ": then they're gone", doors(p.level()).isEmpty(),
                    doors(p.level()).size() + " left");
            dummy.discard();
        }));
    }

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command,
                            Consumer<String> shot) {
        step.accept(100, () -> {});
        step.accept(20, () -> server(p -> {
            // Everything after this is placed relative to base, so the reset position, when one is
            // set, keeps the runs in the same spot each time.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = base;
            R5AutoTest.floor(p);
            SorcererData d = SorcererManager.data(p);
            // Clearing first keeps a rerun from stacking old technique ids on top of the new ones.
            SAVED.clear();
            SAVED.addAll(d.techniqueIds());
            savedLevel = d.level();
            p.setGameMode(GameType.SURVIVAL);
            R5AutoTest.run(p, "time set noon");
            // Gives the player the technique that the cast steps press, then awakening and level
            // 60 are set on top of it.
            R5AutoTest.run(p, "jjk technique @s idle_death_gamble");
            d.setAwakened(true);
            SorcererManager.setLevel(p, 60);
            p.setHealth(p.getMaxHealth());
        }));
        // The resource checks come before the casts and do not depend on them.
        step.accept(2, R10ShutterDoorsAutoTest::model);

        // The two runs differ only in target height (0 or 3) and in the label and screenshot name.
        cast(step, shot, "on the ground", 0, "r10_doors_no_frame");
        cast(step, shot, "in the air", 3, "r10_doors_no_frame_air");

        // Restores the saved technique set and level and logs the final tally.
        step.accept(5, () -> server(p -> {
            R5AutoTest.run(p, "kill @e[type=!player,distance=..60]");
            SorcererData d = SorcererManager.data(p);
            d.setTechniques(SAVED);
            SorcererManager.setLevel(p, savedLevel);
            JJK.LOGGER.info("[R10] DONE shutter doors pass={} fail={}", pass, fail);
        }));
    }

    /**
     * The player's technique ids as they were before setup; filled in plan's setup step and
     * written back in its last step.
     */
    static final List<String> SAVED = new ArrayList<>();
    static int savedLevel;
}
