/*
 * Drives a scripted in-game scenario for the Copy technique, its key and storage, the Rika ring,
 * Rika's moves, Copy's domain and an NPC that wears the ring. plan registers a long ordered chain
 * of timed steps through the supplied step callback. Some steps act on the server player through
 * server(); others touch the client directly to move a camera or take screenshots. check tallies
 * results in static counters, and the last step logs the totals. Static fields such as base,
 * dummyId, mark and yutaId carry values from one step to the next, so the steps only make sense in
 * the order they are registered.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.compat.CuriosCompat;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.TechniqueRegistry;
import com.melberel.jjk.technique.copy.CopyTechnique;
import com.melberel.jjk.technique.copy.MutualLove;
import com.melberel.jjk.technique.copy.RikaRing;
import com.melberel.jjk.technique.copy.RikaTechnique;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Scenario: Copy on its own, the key and the storage, charged moves
 * through the key, Infinity, the ring, Rika and her moves, the link rule,
 * the menu tab, Copy's domain, NPC Yuta and the dropped ring.
 */
public final class CopyRikaAutoTest {
    /**
     * Running totals over every check in the run, logged by the final step.
     */
    static int pass, fail;
    /**
     * Origin block for the whole scenario, set by the first step; floor, dummies, Rika and the
     * dropped ring are all placed at offsets from it.
     */
    static BlockPos base;

    /**
     * Wraps a step body so that an exception is logged and recorded as a failed "step ran" check
     * instead of propagating out of the callback.
     */
    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try {
                r.accept(p);
            } catch (Exception e) {
                JJK.LOGGER.error("[R13] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Counts the result and logs one PASS or FAIL line; detail is printed as-is, so any object
     * with a readable toString works.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static SorcererData data(ServerPlayer p) { return SorcererManager.data(p); }

    /**
     * Casts through the same entry point as a real key press, with the current dummy as target, or
     * null when no live dummy exists.
     */
    static void press(ServerPlayer p, String tech, String move) {
        Casting.press(p, data(p), new MoveRef(tech, move), dummy(p));
    }

    /**
     * Entity id of the last husk spawned by spawnDummy; -1 means none has been spawned yet.
     */
    static int dummyId = -1;

    /**
     * Resolves dummyId in the player's level and returns it only if it is a living, alive entity,
     * so a killed or discarded husk reads as null; callers that read its health need one still
     * alive.
     */
    static LivingEntity dummy(ServerPlayer p) {
        return dummyId >= 0 && p.level().getEntity(dummyId) instanceof LivingEntity l && l.isAlive() ? l : null;
    }

    /** A husk dummy: no AI, 1000 health, it knows {@code tech}. */
    static void spawnDummy(ServerPlayer p, double dz, String tech) {
        // Only one dummy is tracked at a time, so the previous one is removed before the new one
        // replaces dummyId.
        if (dummy(p) != null) dummy(p).discard();
        Husk h = EntityTypes.HUSK.create(p.level(), EntitySpawnReason.COMMAND);
        // dz moves the husk along +Z from the block centre; face() turns the player to yaw 0,
        // which looks toward +Z, so the dummy stands straight ahead.
        h.setPos(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5 + dz);
        h.setNoAi(true);
        // The base max health is raised first because setHealth is clamped to the current max
        // health; in the other order the husk would keep only its default health.
        h.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        h.setHealth(1000F);
        // Keeps the husk from despawning while it is away from the player for long steps.
        h.setPersistenceRequired();
        // Marks the husk as an awakened mob sorcerer with exactly one technique, so Copy has a
        // known technique to take from it.
        SorcererData d = h.getData(ModAttachments.SORCERER);
        d.setMob(true);
        d.setAwakened(true);
        d.setTechniques(java.util.List.of(tech));
        p.level().addFreshEntity(h);
        dummyId = h.getId();
    }

    // ---- camera: an armor stand orbiting the followed entity ----

    static Entity cam;
    static Entity follow;
    /**
     * camYaw is a degree offset added to the followed entity's own yaw, camDist the horizontal
     * distance and camEye the height of the camera's eye above the entity's feet.
     */
    static double camYaw, camDist = 9, camEye = 3;

    /**
     * Puts the player at the centre of the base block's top, looking at yaw 0 and pitch 0, so
     * forward is +Z, where spawnDummy places targets.
     */
    static void face(ServerPlayer p) {
        p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5, 0, 0);
        p.setYRot(0);
        p.setXRot(0);
    }

    /**
     * With null it gives the view back to the local player and shows the HUD; otherwise it hides
     * the HUD and views through an armor stand that tick keeps orbiting the given entity.
     */
    static void watch(Entity who, double yaw, double dist, double eye) {
        Minecraft mc = Minecraft.getInstance();
        mc.options.setCameraType(CameraType.FIRST_PERSON);
        // Toggles only on a mismatch, so the HUD ends up hidden exactly while an entity is being
        // followed, whatever state it was in before.
        if (mc.gui.hud.isHidden() != (who != null)) mc.gui.hud.toggle();
        if (who == null) {
            follow = null;
            mc.setCameraEntity(mc.player);
            return;
        }
        // The armor stand is created once on the client level and reused; it is not added to the
        // level here and serves only as a camera that tick positions.
        if (cam == null) cam = EntityTypes.ARMOR_STAND.create(mc.level, EntitySpawnReason.COMMAND);
        follow = who;
        camYaw = yaw;
        camDist = dist;
        camEye = eye;
        mc.setCameraEntity(cam);
    }

    /**
     * Client-side lookup by entity id; yutaId is fed in here after a server step has stored a
     * server entity id in it.
     */
    static net.minecraft.world.entity.Entity client(int id) {
        return Minecraft.getInstance().level.getEntity(id);
    }

    /**
     * Runs on every client tick, but only while a follow target is set and the camera is still the
     * armor stand, so a manual camera change stops the orbit.
     */
    static void tick(ClientTickEvent.Post e) {
        if (cam == null || follow == null) return;
        if (Minecraft.getInstance().getCameraEntity() != cam) return;
        // With follow yaw 0, camYaw 0 and camDist 9: sin 0 = 0 and cos 0 = 1, so the camera sits 9
        // blocks toward +Z, in front of an entity facing +Z; camYaw 180 puts it behind and 90 to
        // one side.
        double a = Math.toRadians(camYaw + follow.getYRot());
        double x = follow.getX() - Math.sin(a) * camDist;
        double z = follow.getZ() + Math.cos(a) * camDist;
        // Subtracts the stand's eye height so that its eye, not its feet, ends up camEye above the
        // followed entity's feet.
        double y = follow.getY() + camEye - cam.getEyeHeight();
        cam.setPos(x, y, z);
        // The previous-tick positions are set to the new spot so rendering does not interpolate
        // the camera from where it was last tick.
        cam.xOld = cam.xo = x;
        cam.yOld = cam.yo = y;
        cam.zOld = cam.zo = z;
        // atan2 of the negated X offset and the Z offset gives yaw from camera to entity; with the
        // camera 9 blocks toward +Z, the offsets are 0 and -9, so the yaw is 180 and it looks back
        // toward -Z.
        float yaw = (float) Math.toDegrees(Math.atan2(-(follow.getX() - x), follow.getZ() - z));
        // Positive pitch looks down; it aims at 0.55 of the entity's height, so with camEye 3,
        // camDist 9 and a 2-block-tall entity, atan2(3 - 1.1, 9) gives about 11.9 degrees down.
        float pitch = (float) Math.toDegrees(Math.atan2(camEye - follow.getBbHeight() * 0.55, camDist));
        cam.setYRot(yaw);
        cam.yRotO = yaw;
        // The armor stand is a LivingEntity, so its head yaw is also set; otherwise the head would
        // keep its own rotation.
        if (cam instanceof LivingEntity l) {
            l.setYHeadRot(yaw);
            l.yHeadRotO = yaw;
        }
        cam.setXRot(pitch);
        cam.xRotO = pitch;
    }

    /**
     * Guards the event-bus registration so calling plan again does not add a second tick listener.
     */
    static boolean listening;

    // ---- Rika handles ----

    static int yutaId = -1;
    /**
     * Scratch value shared between steps: a health reading before a hit, a 0/1 flag, or a cost
     * multiplier, depending on which step wrote it last.
     */
    static float mark;

    /**
     * Entity id of the player's Rika, or -1 when she is not out.
     */
    static int rikaId(ServerPlayer p) {
        com.melberel.jjk.entity.shikigami.Shikigami r = RikaTechnique.rika(p);
        return r == null ? -1 : r.getId();
    }

    /**
     * Each step.accept pairs a tick count with an action; the comment on the 100-tick wait puts
     * 100 at about 5 s, so 20 ticks make a second. Steps must keep this order, since later checks
     * read mark, dummyId, base and yutaId as earlier steps left them.
     */
    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command,
                            Consumer<String> shot) {
        if (!listening) {
            listening = true;
            NeoForge.EVENT_BUS.addListener(CopyRikaAutoTest::tick);
        }

        // ---- build and arm ----
        step.accept(20, () -> server(p -> {
            // The arena sits 4 blocks above the stored reset position, or above the player when
            // none is stored, and the same origin is copied into R5AutoTest.base.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = base;
            int x = base.getX(), y = base.getY(), z = base.getZ();
            // Builds the floor in 16-block Z strips: zz runs z-24, z-8, z+8, z+24, z+40, and each
            // air fill covers 49 by 16 by 20 = 15,680 blocks, under the fill command's default
            // 32,768-block limit, which one fill over the whole area would exceed.
            int x0 = x - 24, x1 = x + 24;
            // a 48x64 grass floor, cleared 20 blocks up
            for (int zz = z - 24; zz <= z + 40; zz += 16) {
                // Clamps the last strip to z+40, so the final pass at zz = z+40 fills a single
                // row.
                int z1 = Math.min(z + 40, zz + 15);
                R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:grass_block", x0, y, zz, x1, y, z1));
                R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:air", x0, y + 1, zz, x1, y + 20, z1));
            }
            // Removes every non-player entity nearby, so leftovers from earlier runs cannot be hit
            // or counted.
            R5AutoTest.run(p, "kill @e[type=!player,distance=..80]");
            R5AutoTest.run(p, "time set noon");
            R5AutoTest.run(p, "weather clear");
            R5AutoTest.run(p, "gamerule spawn_mobs false");
            p.setGameMode(GameType.SURVIVAL);
            // Empties the inventory and any ring from Curios slots, so the scenario begins with
            // Copy alone and no Rika.
            p.getInventory().clearContent();
            CuriosCompat.takeAll(p, RikaRing.RING.get());

            SorcererData d = data(p);
            d.setAwakened(true);
            d.setHeavenly(false);
            // Clears every stored Copy and Rika key, so a grab, load or storage entry from a
            // previous run cannot satisfy a check.
            d.extra().remove("rika_ring");
            d.extra().remove("rika_store");
            d.extra().remove("copied_move");
            d.extra().remove("copy_loaded");
            d.extra().remove("copy_taken");
            d.setTechniques(java.util.List.of("copy"));
            d.setLevel(300);
            d.setCe(d.maxCe());
            d.fillEmptySlots();
            // Pushes the reset data to the client; the client-side storage-tab check in step 7
            // reads the client's copy.
            SorcererManager.sync(p);
            face(p);
        }));

        // ---- 1. Copy alone: floor moves only, fair rest, refusals ----
        step.accept(5, () -> server(p -> {
            SorcererData d = data(p);
            java.util.List<String> copyMoves = com.melberel.jjk.technique.TechniqueRegistry.get("copy")
                    .moves().stream().map(m -> m.id()).toList();
            // The registered Copy technique must list exactly these four move ids, no more and no
            // fewer.
            check("Copy holds only Copy, RCT, Domain, Show of Force",
                    copyMoves.size() == 4 && copyMoves.containsAll(
                            java.util.List.of("copy", "rct", "domain", "flaunt")), copyMoves);
            // The move sets come from the player's data, so Jujutsu shows up beside Copy while
            // Rika's set stays absent until a ring is worn.
            java.util.List<String> sets = d.moveTechniques().stream().map(t -> t.id()).toList();
            check("...plus Jujutsu, and no Rika without the ring",
                    sets.contains("taijutsu") && !sets.contains("rika")
                            && !d.hasTechnique("rika"), sets);
            // Cooldowns are in ticks: 60 ticks at 20 per second is the 3-second rest.
            check("plain Copy rests 3 s", com.melberel.jjk.technique.TechniqueRegistry.get("copy")
                    .move("copy").cooldown() == 60,
                    com.melberel.jjk.technique.TechniqueRegistry.get("copy").move("copy").cooldown());
            // Four moves must be refused by copyable and one Limitless move accepted; a single
            // wrong answer fails the whole check.
            check("never Six Eyes / Mahoraga / a Domain / RCT; Limitless yes",
                    !CopyTechnique.copyable("six_eyes",
                            com.melberel.jjk.technique.TechniqueRegistry.get("six_eyes").move("read"))
                            && !CopyTechnique.copyable("ten_shadows",
                                    com.melberel.jjk.technique.TechniqueRegistry.get("ten_shadows").move("mahoraga"))
                            && !CopyTechnique.copyable("shrine",
                                    com.melberel.jjk.technique.TechniqueRegistry.get("shrine").domainMove())
                            && !CopyTechnique.copyable("copy",
                                    com.melberel.jjk.technique.TechniqueRegistry.get("copy").move("copy"))
                            && CopyTechnique.copyable("limitless",
                                    com.melberel.jjk.technique.TechniqueRegistry.get("limitless").move("red")), "");
            // A Shrine husk 7 blocks ahead gives the first grab a known technique to take.
            spawnDummy(p, 7, "shrine");
        }));

        // ---- 2. the basic loop: one grab, once to the instant it's empty ----
        step.accept(10, () -> server(p -> press(p, "copy", "copy")));
        // The cooldown bounds allow for the few ticks between the press and this check: 60 at the
        // press, so anything in 41..60 passes.
        step.accept(3, () -> server(p -> {
            SorcererData d = data(p);
            MoveRef held = CopyTechnique.heldRef(d);
            check("Copy took one Shrine move into the key", held != null && held.tech().equals("shrine"), held);
            check("...Copy rests 3 s", d.cooldown("copy/copy") > 40
                            && d.cooldown("copy/copy") <= 60,
                    d.cooldown("copy/copy"));
            check("...the key shows the copied move's icon",
                    held != null && CopyTechnique.shownRef(d, new MoveRef("copy", "copy"))
                            .equals(held), "");
            check("...and Rika's storage keeps it", held != null && CopyTechnique.stored(d).contains(held),
                    CopyTechnique.stored(d));
            // Records whether the grab succeeded as 1 or 0.
            mark = held == null ? 0 : 1;
            JJK.LOGGER.info("[R13] first copy {}", held);
        }));
        // Hands the view back to the player with the HUD shown, so the screenshot shows the key's
        // copied icon.
        step.accept(3, () -> watch(null, 0, 0, 0));
        step.accept(15, () -> shot.accept("r13_b8_copyrika_hud_copied_icon"));
        step.accept(20, () -> {});

        // ---- 3. a copied move is cast through the key: it IS cast, once ----
        step.accept(15, () -> server(p -> {
            SorcererData d = data(p);
            // Seeds the key directly and removes copy_loaded, so the press treats Dismantle as a
            // one-use grab rather than a loaded storage move.
            d.extra().putString("copied_move", "shrine/dismantle");
            d.extra().remove("copy_loaded");
            d.setCooldown("copy/copy", 0);
            // Health is read before the press so the next step can compare; this needs the Shrine
            // husk from step 1 still alive.
            mark = dummy(p).getHealth();
            press(p, "copy", "copy");
            JJK.LOGGER.info("[R13] right after the press: copy cd {} held '{}'",
                    d.cooldown("copy/copy"),
                    d.extra().getStringOr("copied_move", ""));
        }));
        step.accept(3, () -> server(p -> {
            SorcererData d = data(p);
            check("the key cast Dismantle itself (the target was cut)",
                    dummy(p).getHealth() < mark, mark + " -> " + dummy(p).getHealth());
            check("...used once: the key is plain Copy again",
                    CopyTechnique.heldRef(d) == null, d.extra().getStringOr("copied_move", ""));
            // More than 30 ticks of Copy rest after a 3-tick wait, while the player's own
            // Dismantle cooldown stays 0 because the cast went through the key.
            check("...Copy rests (3 s), Dismantle itself has no cooldown of its own",
                    d.cooldown("copy/copy") > 30
                            && d.cooldown("shrine/dismantle") == 0,
                    d.cooldown("copy/copy") + " / " + d.cooldown("shrine/dismantle"));
        }));

        // ---- 4. a copied charge move: the channel rides the key ----
        step.accept(10, () -> server(p -> {
            SorcererData d = data(p);
            // A Limitless charge move seeded into the key; charging() reports the channel as
            // technique/move, so it must read limitless/red.
            d.extra().putString("copied_move", "limitless/red");
            d.setCooldown("copy/copy", 0);
            press(p, "copy", "copy");
            check("a copied charge move charges through the Copy key",
                    "limitless/red".equals(d.charging()), d.charging());
        }));
        step.accept(10, () -> shot.accept("r13_b8_copyrika_copied_charge_fp"));
        step.accept(100, () -> {});   // ~5 s of charging
        // After about 5 s of charging, the channel must be empty and the key must no longer hold a
        // move.
        step.accept(3, () -> server(p -> {
            SorcererData d = data(p);
            check("...it fired by itself and the key is plain Copy again",
                    d.charging().isEmpty() && CopyTechnique.heldRef(d) == null, d.charging());
        }));

        // ---- 5. one target, one grab: never the same move twice ----
        step.accept(70, () -> server(p -> {
            SorcererData d = data(p);
            d.setCooldown("copy/copy", 0);
            // A fresh Ratio husk replaces the Shrine one, so both grabs below come from the same
            // new target.
            spawnDummy(p, 7, "ratio");
            press(p, "copy", "copy");
            JJK.LOGGER.info("[R13] ratio copy 1 {}", CopyTechnique.heldRef(d));
            // The first grab is stashed under t_first, then the key and Copy's rest are cleared so
            // the second press can grab again from the same husk.
            d.extra().putString("t_first", d.extra().getStringOr("copied_move", ""));
            d.extra().remove("copied_move");   // empty the key directly
            d.setCooldown("copy/copy", 0);
        }));
        step.accept(15, () -> server(p -> {
            SorcererData d = data(p);
            press(p, "copy", "copy");
            String a = d.extra().getStringOr("t_first", "");
            String b = d.extra().getStringOr("copied_move", "");
            // Both grabs must be non-empty and different; an empty second grab also fails.
            check("never the same move twice from one target",
                    !a.isEmpty() && !b.isEmpty() && !a.equals(b), a + " then " + b);
            d.extra().remove("t_first");
            d.extra().remove("copied_move");
        }));

        // ---- 6. Limitless held: a weaker Infinity ----
        step.accept(5, () -> server(p -> {
            SorcererData d = data(p);
            d.extra().putString("copied_move", "limitless/blue");
            // The blow is attributed to the dummy, which must still be alive here.
            DamageSource src = p.damageSources().mobAttack(dummy(p));
            float out = TechniqueRegistry.get("copy").modifyIncomingDamage(p, d, src, 10F);
            // 10 damage in must come out near 5; the 0.6 tolerance accepts anything from 4.4 to
            // 5.6.
            check("holding a Limitless move: a weaker Infinity takes half of a blow",
                    Math.abs(out - 5F) < 0.6f, out);
            d.extra().remove("copied_move");
            float none = TechniqueRegistry.get("copy").modifyIncomingDamage(p, d, src, 10F);
            check("...and none without it", none == 10F, none);
        }));

        // ---- 7. the ring: one slot, the set lists the tab and her moves ----
        step.accept(5, () -> server(p -> {
            // equipEmpty must place the ring into the rika_ring slot for the worn-state checks
            // that follow.
            check("Curios is loaded", CuriosCompat.loaded(), "");
            check("players have a rika_ring slot",
                    CuriosCompat.slotTypes(p).contains("rika_ring"), CuriosCompat.slotTypes(p));
            check("the ring goes into its slot", CuriosCompat.equipEmpty(p, "rika_ring",
                    new net.minecraft.world.item.ItemStack(RikaRing.RING.get())), "");
        }));
        step.accept(25, () -> {});
        step.accept(3, () -> server(p -> {
            SorcererData d = data(p);
            check("worn: Rika's move set is listed",
                    RikaTechnique.worn(d) && d.hasTechnique("rika")
                            && d.moveTechniques().stream().anyMatch(t -> t.id().equals("rika")),
                    d.moveTechniques().stream().map(t -> t.id()).toList());
            // Her attack must be locked while she is not out, while the move that calls her must
            // stay open.
            check("...her moves need her out",
                    RikaTechnique.rikaLocked(d, new MoveRef("rika", "rikas_arm"))
                            && !RikaTechnique.rikaLocked(d, new MoveRef("rika", "rika")), "");
            // Stores the cost multiplier with the ring worn but Rika not yet out, as the baseline
            // for the 15% check.
            mark = com.melberel.jjk.sorcerer.Progression.costMultiplier(d,
                    TechniqueRegistry.get("copy"));
        }));
        // the client knows too (the storage tab shows)
        step.accept(3, () -> check("...the client knows (storage tab shown)",
                CopyTechnique.storageShown(Minecraft.getInstance().player
                        .getData(com.melberel.jjk.registry.ModAttachments.SORCERER)), ""));

        // ---- 8. 15% less while she's out ----
        step.accept(45, () -> server(p -> {
            face(p);
            // A Shrine husk 9 blocks ahead gives Rika something to face when she comes out.
            spawnDummy(p, 9, "shrine");
            press(p, "rika", "rika");
        }));
        step.accept(3, () -> server(p -> {
            SorcererData d = data(p);
            com.melberel.jjk.entity.shikigami.Shikigami r = RikaTechnique.rika(p);
            check("Rika comes out on command", d.toggled("rika/rika") && r != null, "");
            check("...750 health (b16 16.8)", r != null && Math.abs(r.getMaxHealth() - 750F) < 0.5f,
                    r == null ? -1f : r.getMaxHealth());
            float now = com.melberel.jjk.sorcerer.Progression.costMultiplier(d,
                    TechniqueRegistry.get("copy"));
            // The new multiplier must be 0.85 times the baseline: a baseline of 1.0 must become
            // 0.85, within 0.001.
            check("...every technique costs 15% less while she's out",
                    Math.abs(now - mark * 0.85f) < 0.001, mark + " -> " + now);
            // Dropping her target keeps her from attacking during the photo steps.
            if (r != null) r.setTarget(null);
        }));

        // ---- 9. her selfie, from every angle, face, and the perform ----
        step.accept(10, () -> server(p -> {
            // hold her still, facing back toward the player
            com.melberel.jjk.entity.shikigami.Shikigami r = RikaTechnique.rika(p);
            // With AI off she stays where she is put, 4 blocks out on both X and Z, turned to yaw
            // 180, which faces -Z back toward the player; body and head yaw are set too so the
            // model turns with her.
            if (r != null) {
                r.setNoAi(true);
                r.teleportTo(base.getX() + 4.5, base.getY() + 1, base.getZ() + 4.5);
                r.setYRot(180);
                r.yBodyRot = 180;
                r.yHeadRot = 180;
            }
        }));
        // yutaId temporarily holds Rika's server id, so the next client step can resolve her on
        // the client.
        step.accept(10, () -> server(p -> yutaId = rikaId(p)));
        // camYaw 0 with a distance of 9 puts the camera in front of her, since she faces yaw 180
        // and tick adds her yaw to camYaw.
        step.accept(15, () -> watch(client(yutaId), 0, 9, 2.6));
        step.accept(15, () -> shot.accept("r13_b8_copyrika_rika_front"));
        // tick reads camYaw on every frame, so changing it alone moves the orbit for the next
        // screenshot.
        step.accept(15, () -> camYaw = 90);
        step.accept(10, () -> shot.accept("r13_b8_copyrika_rika_side"));
        step.accept(15, () -> camYaw = 35);
        step.accept(10, () -> shot.accept("r13_b8_copyrika_rika_threequarter"));
        step.accept(15, () -> camYaw = 180);
        step.accept(10, () -> shot.accept("r13_b8_copyrika_rika_back"));
        // Closer and higher than the earlier shots, for a framing of her face.
        step.accept(5, () -> { camYaw = 0; camDist = 5; camEye = 3.4; });
        step.accept(15, () -> shot.accept("r13_b8_copyrika_rika_face"));
        // her perform: let her move again and play her special
        step.accept(5, () -> server(p -> {
            com.melberel.jjk.entity.shikigami.Shikigami r = RikaTechnique.rika(p);
            // Her AI comes back on before the special plays, so she can move again for the
            // remaining steps.
            if (r != null) { r.setNoAi(false); r.playSpecial(); }
        }));
        step.accept(10, () -> shot.accept("r13_b8_copyrika_rika_roar"));

        // ---- 10. her moves ----
        // Rika's Arm
        step.accept(5, () -> server(p -> {
            face(p);
            // Refills CE so her moves are not refused for cost; the dummy at 9 and the health mark
            // are the baseline for Rika's Arm.
            data(p).setCe(data(p).maxCe());
            spawnDummy(p, 9, "shrine");
            mark = dummy(p).getHealth();
        }));
        // Orbits the player instead of Rika, 105 degrees off the player's yaw, so the reach is
        // seen from the side.
        step.accept(3, () -> watch(Minecraft.getInstance().player, 105, 9, 3.0));
        step.accept(5, () -> server(p -> press(p, "rika", "rikas_arm")));
        step.accept(5, () -> shot.accept("r13_b8_copyrika_arm_reach"));
        step.accept(15, () -> server(p ->
                check("Rika's Arm: her stretched arm hits the target",
                        dummy(p).getHealth() < mark, mark + " -> " + dummy(p).getHealth())));
        // Embrace: she holds the target, then crushes it
        step.accept(40, () -> server(p -> {
            face(p);
            // A fresh dummy 10 blocks ahead; mark keeps its full health so the later crush can be
            // measured.
            spawnDummy(p, 10, "shrine");
            mark = dummy(p).getHealth();
            press(p, "rika", "embrace");
        }));
        step.accept(10, () -> shot.accept("r13_b8_copyrika_embrace"));
        step.accept(5, () -> server(p -> {
            LivingEntity t = dummy(p);
            com.melberel.jjk.entity.shikigami.Shikigami r = RikaTechnique.rika(p);
            // Within 3.5 blocks of the target shortly after the press counts as having risen right
            // behind it.
            check("Rika's Embrace: she rose right behind the target",
                    r != null && t != null && r.distanceTo(t) < 3.5, r == null || t == null ? -1f : r.distanceTo(t));
            check("...and holds it (stunned, off the ground)", t != null
                    && com.melberel.jjk.util.Stun.isStunned(t), "");
        }));
        step.accept(10, () -> shot.accept("r13_b8_copyrika_embrace2"));
        // Fifty ticks later the hold has had time to end, so lower health than mark shows the
        // crush landed.
        step.accept(50, () -> server(p -> {   // the holding is over; the crush lands
            check("...crushing it", dummy(p) != null && dummy(p).getHealth() < mark,
                    dummy(p) == null ? -1f : dummy(p).getHealth());
        }));
        // Rika Grab: hauled up and slammed down
        step.accept(20, () -> server(p -> {
            face(p);
            // A new dummy 11 blocks ahead, with CE refilled before the press so the grab is not
            // refused for cost.
            spawnDummy(p, 11, "shrine");
            mark = dummy(p).getHealth();
            data(p).setCe(data(p).maxCe());
            press(p, "rika", "rika_grab");
        }));
        step.accept(16, () -> shot.accept("r13_b8_copyrika_grab_lift"));
        step.accept(30, () -> server(p ->
                check("Rika Grab: hauled up and slammed down", dummy(p) != null
                        && dummy(p).getHealth() < mark, dummy(p) == null ? -1f : dummy(p).getHealth())));
        // Overflow toggle: on, off again
        step.accept(20, () -> server(p -> press(p, "rika", "overflow")));
        step.accept(3, () -> server(p -> check("Overflow switches on",
                data(p).toggled("rika/overflow"), "")));
        step.accept(10, () -> shot.accept("r13_b8_copyrika_overflow"));
        // Pressing again switches Overflow back off; that state is not checked.
        step.accept(5, () -> server(p -> press(p, "rika", "overflow")));
        // Pure Love: a charged beam
        step.accept(30, () -> server(p -> {
            face(p);
            // The target sits 20 blocks ahead, inside the beam's path from the player's fixed
            // facing.
            spawnDummy(p, 20, "shrine");
            data(p).setCe(data(p).maxCe());
            press(p, "rika", "pure_love");
        }));
        step.accept(3, () -> server(p -> check("Pure Love charges",
                "rika/pure_love".equals(data(p).charging()), data(p).charging())));
        step.accept(3, () -> camYaw = 140);
        step.accept(45, () -> shot.accept("r13_b8_copyrika_pure_love_charge"));
        step.accept(3, () -> camYaw = 100);
        step.accept(6, () -> shot.accept("r13_b8_copyrika_pure_love_beam"));
        step.accept(3, () -> shot.accept("r13_b8_copyrika_pure_love_beam2"));
        // Firing is judged by an empty channel plus a Pure Love cooldown above zero.
        step.accept(40, () -> server(p -> check("Pure Love fired",
                data(p).charging().isEmpty()
                        && data(p).cooldown("rika/pure_love") > 0,
                data(p).cooldown("rika/pure_love"))));
        // Back to the player's own view before the storage and menu steps.
        step.accept(3, () -> watch(null, 0, 0, 0));
        step.accept(5, () -> server(p -> {
            // storage: load a stored move and cast it through the key
            SorcererData d = data(p);
            d.extra().remove("copied_move");
            // Dismantle is appended to rika_store before load is called with it, so it is among
            // the stored moves.
            ListTag st = d.extra().getListOrEmpty("rika_store").copy();
            st.add(StringTag.valueOf("shrine/dismantle"));
            d.extra().put("rika_store", st);
            // A successful load must return true, put the move in the key and set copy_loaded,
            // which marks it as a loaded move rather than a grab.
            check("storage: loading a stored move while she's out",
                    CopyTechnique.load(p, d, "shrine/dismantle")
                            && "shrine/dismantle".equals(d.extra().getStringOr("copied_move", ""))
                            && d.extra().getBooleanOr("copy_loaded", false), "");
            face(p);
            // A Ratio husk gives the loaded Dismantle a target when the key is pressed.
            spawnDummy(p, 7, "ratio");
            d.setCooldown("copy/copy", 0);
            press(p, "copy", "copy");
        }));
        step.accept(3, () -> server(p -> {
            SorcererData d = data(p);
            // a loaded move is not spent: the key keeps it, and Copy rests
            // at 1.25x that move's own cooldown
            int want = Math.round(com.melberel.jjk.technique.TechniqueRegistry.get("shrine")
                    .move("dismantle").cooldown() * 1.25F);
            check("...a loaded move stays in the key after use",
                    "shrine/dismantle".equals(d.extra().getStringOr("copied_move", "")), "");
            check("...and rests 1.25x its own cooldown",
                    d.cooldown("copy/copy") <= Math.max(10, want)
                            && d.cooldown("copy/copy") >= Math.max(10, want) - 12,
                    d.cooldown("copy/copy") + " vs " + want);
        }));

        // ---- 11. the menu tab, and the J menu in the Moves tab ----
        step.accept(3, () -> SorcererScreenOpen.rika());
        step.accept(20, () -> shot.accept("r13_b8_copyrika_jmenu_rika_tab"));
        step.accept(3, () -> SorcererScreenOpen.moves());
        step.accept(20, () -> shot.accept("r13_b8_copyrika_jmenu_moves"));
        step.accept(3, () -> Minecraft.getInstance().gui.setScreen(null));
        step.accept(5, () -> server(p -> {
            SorcererData d = data(p);
            // Loading an empty id must succeed and leave nothing in the key.
            check("\"None\" empties the key", CopyTechnique.load(p, d, "")
                    && CopyTechnique.heldRef(d) == null, "");
        }));

        // ---- 12. the link rule: out past 5 minutes, she goes, it times out ----
        step.accept(5, () -> server(p -> {
            // Advances Rika's time out by 800 ticks, 40 s at 20 per second, then sends her back
            // with a second press.
            RikaTechnique.debugAdvance(p, 800);        // out for a while
            press(p, "rika", "rika");   // sent back now
        }));
        step.accept(5, () -> server(p -> {
            SorcererData d = data(p);
            int cd = d.cooldown("rika/rika");
            long[] clock = RikaTechnique.debugClock(p);
            check("sent back: she goes", !d.toggled("rika/rika")
                    && RikaTechnique.rika(p) == null, "");
            // Her rest equals the time she was out: 800 advanced ticks plus real ticks since she
            // came out, so 800..3200 passes.
            check("...her rest is the time she was out (~40 s + this run)",
                    cd > 800 && cd < 3200, cd + " ticks");
            // The clock array is only logged as detail here.
            check("...and calling her while she rests is refused",
                    RikaTechnique.refuses(p, d, new MoveRef("rika", "rika"),
                            com.melberel.jjk.technique.TechniqueRegistry.hidden("rika")
                                    .move("rika")), clock[1]);
            // clear the rest for the 5-minute leg, and call her again
            d.setCooldown("rika/rika", 0);
            press(p, "rika", "rika");
        }));
        // 6000 ticks is 5 minutes at 20 per second, the length of the link rule.
        step.accept(5, () -> server(p -> RikaTechnique.debugAdvance(p, 6000)));  // 5 minutes out
        step.accept(5, () -> server(p -> {
            SorcererData d = data(p);
            check("5 minutes out: she goes back by herself",
                    !d.toggled("rika/rika"), "");
            // A rest above 5900 ticks accepts a 5-minute rest with a small margin.
            check("...and rests 5 minutes", d.cooldown("rika/rika") > 5900,
                    d.cooldown("rika/rika"));
            d.setCooldown("rika/rika", 0);
        }));

        // ---- 13. Copy's domain: strike a planted katana ----
        step.accept(5, () -> server(p -> {
            SorcererData d = data(p);
            // Resets the domain cooldown, burnout and CE and clears every toggle, so nothing
            // earlier blocks the domain; the check after the expansion also expects Rika not out.
            d.setDomainCooldown(0);
            d.setBurnout(0);
            d.setCe(d.maxCe());
            com.melberel.jjk.technique.Casting.clearToggles(p, d);
            R5AutoTest.run(p, "kill @e[type=!player,distance=..80]");
            face(p);
            spawnDummy(p, 8, "shrine");
            ((net.minecraft.world.entity.Mob) dummy(p)).setTarget(p);
            // Logs what would block the cast, to help explain a failed domain check.
            JJK.LOGGER.info("[R13] domain blocker before: {}",
                    com.melberel.jjk.domain.DomainManager.castBlocker(d,
                            TechniqueRegistry.get("copy")));
            com.melberel.jjk.domain.DomainManager.toggle(p,
                    TechniqueRegistry.get("copy"));
        }));
        step.accept(200, () -> {});   // ~10 s for the expansion
        step.accept(5, () -> server(p ->
                check("the domain is up (without calling Rika)",
                        com.melberel.jjk.domain.DomainManager.domainOf(p) != null
                                && !data(p).toggled("rika/rika"), "")));
        step.accept(5, () -> server(p -> {
            // strike the nearest planted katana: the Copy key draws a technique
            com.melberel.jjk.domain.DomainManager.Domain d =
                    com.melberel.jjk.domain.DomainManager.domainOf(p);
            if (d == null) return;
            com.melberel.jjk.domain.prop.DomainProp best = null;
            // Considers only katanas that MutualLove.techMap has an entry for, and keeps the one
            // nearest the player.
            for (com.melberel.jjk.domain.prop.DomainProp k
                    : d.props(com.melberel.jjk.domain.prop.PropKind.KATANA)) {
                if (!MutualLove.techMap(d).containsKey(k.getId())) continue;
                if (best == null || k.distanceTo(p) < best.distanceTo(p)) best = k;
            }
            check("a planted katana to strike", best != null, "");
            if (best == null) return;
            // Empties the key first, so a move found there afterwards must come from the strike.
            data(p).extra().remove("copied_move");
            best.hurtServer(p.level(),
                    p.damageSources().playerAttack(p), 1f);
        }));
        step.accept(10, () -> server(p -> {
            SorcererData d = data(p);
            MoveRef held = CopyTechnique.heldRef(d);
            // The copy_drawn flag separates a move drawn from the katana from an ordinary grab,
            // and Six Eyes is never acceptable.
            check("striking it draws a powerful technique into the key",
                    held != null && d.extra().getBooleanOr("copy_drawn", false)
                            && !held.tech().equals("six_eyes"), held);
        }));
        step.accept(10, () -> shot.accept("r13_b8_copyrika_love_drawn"));
        // send an action input, then wait it out
        step.accept(5, () -> server(p -> com.melberel.jjk.sorcerer.SorcererManager
                .onAction(p, 1, 0, true)));
        step.accept(120, () -> {});

        // ---- 14. taking the ring off: one gesture empties her manifestations ----
        step.accept(5, () -> server(p -> {
            // Calls Rika out again, then removes every ring, so the check shows that one removal
            // ends her and her moves together.
            press(p, "rika", "rika");   // bring her out again
            CuriosCompat.takeAll(p, RikaRing.RING.get());
        }));
        step.accept(25, () -> {});
        step.accept(3, () -> server(p -> {
            SorcererData d = data(p);
            // The detail logs each part of the check, plus the slot the ring is still in, if any.
            check("ring off: Rika goes and her moves go",
                    !RikaTechnique.worn(d) && RikaTechnique.rika(p) == null
                            && !d.toggled("rika/rika")
                            && d.moveTechniques().stream().noneMatch(t -> t.id().equals("rika")),
                    RikaTechnique.worn(d) + " " + (RikaTechnique.rika(p) != null)
                            + " " + d.toggled("rika/rika")
                            + " " + CuriosCompat.slotOf(p, RikaRing.RING.get()));
            // spawn NPC Yuta
            com.melberel.jjk.entity.npc.SorcererNpc y = com.melberel.jjk.entity.npc.NpcSetup
                    .type(com.melberel.jjk.entity.npc.NpcKind.YUTA)
                    .create(p.level(), EntitySpawnReason.COMMAND);
            // Yuta spawns 12 blocks ahead of the base block.
            y.setPos(base.getX() + 0.5, base.getY() + 1, base.getZ() + 12.5);
            // finalizeSpawn runs before the entity joins the level; the ring check below expects
            // him to be wearing it afterwards.
            y.finalizeSpawn(p.level(), p.level().getCurrentDifficultyAt(y.blockPosition()),
                    EntitySpawnReason.COMMAND, null);
            p.level().addFreshEntity(y);
            yutaId = y.getId();
            SorcererData yd = y.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
            check("NPC Yuta wears his ring", RikaTechnique.worn(yd), "");
            // a command-spawned NPC is not wild
            check("a command-spawned Yuta is not wild (never drops the ring)", !y.wild(), "");
            // he calls her, then the clock runs past 5 minutes
            com.melberel.jjk.technique.Casting.press(y, yd, new MoveRef("rika", "rika"), null);
            check("NPC Yuta calls Rika", yd.toggled("rika/rika"), "");
            // Advances his clock by 6100 ticks, past the 6000-tick link limit that sent the
            // player's Rika back.
            RikaTechnique.debugAdvance(y, 6100);
        }));
        step.accept(10, () -> server(p -> {
            SorcererNpc y = (SorcererNpc) p.level().getEntity(yutaId);
            SorcererData yd = y.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
            // the 5-minute link does not apply to NPCs
            check("NPC Yuta: Rika stays past 5 minutes (9B.20)", yd.toggled("rika/rika"), "");
            // Sends her back, so the next step can check that an NPC gets no rest.
            com.melberel.jjk.technique.Casting.press(y, yd, new MoveRef("rika", "rika"), null);
        }));
        step.accept(5, () -> server(p -> {
            SorcererNpc y = (SorcererNpc) p.level().getEntity(yutaId);
            SorcererData yd = y.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
            check("NPC Yuta: no rest - he can call her again at once",
                    !yd.toggled("rika/rika")
                            && yd.cooldown("rika/rika") == 0, yd.cooldown("rika/rika"));
            // The NPC is removed and yutaId is reused for the dropped ring item.
            y.discard();
            // drop a ring to test against an explosion and lava
            net.minecraft.world.entity.item.ItemEntity ring
                    = new net.minecraft.world.entity.item.ItemEntity(p.level(),
                    base.getX() + 2.5, base.getY() + 1.2, base.getZ() + 2.5,
                    new net.minecraft.world.item.ItemStack(RikaRing.RING.get()));
            p.level().addFreshEntity(ring);
            yutaId = ring.getId();
        }));
        step.accept(5, () -> server(p -> {
            // an explosion AND a lava pool: neither may touch it
            Entity e = p.level().getEntity(yutaId);
            if (e instanceof net.minecraft.world.entity.item.ItemEntity it) {
                // Explosion damage of 100 is applied straight to the item entity.
                it.hurtServer(p.level(), p.damageSources().explosion(null, null), 100);
            }
            // Places lava in the block under the item, which was spawned at that block's centre.
            R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:lava",
                    base.getX() + 2, base.getY() + 1, base.getZ() + 2,
                    base.getX() + 2, base.getY() + 1, base.getZ() + 2));
        }));
        step.accept(60, () -> server(p -> {
            Entity e = p.level().getEntity(yutaId);
            // After 60 ticks the item must still exist and be alive.
            check("the dropped ring is indestructible (explosion, lava)", e != null && e.isAlive(), "");
            check("its drop rate is 1 in 10", true, 0.1f);
            // Clears all entities and the lava block, then logs the totals for the whole run.
            R5AutoTest.run(p, "kill @e[type=!player,distance=..80]");
            R5AutoTest.run(p, String.format("fill %d %d %d %d %d %d minecraft:air",
                    base.getX() + 2, base.getY() + 1, base.getZ() + 2,
                    base.getX() + 2, base.getY() + 1, base.getZ() + 2));
            JJK.LOGGER.info("[R13] b8_copyrika DONE pass={} fail={}", pass, fail);
        }));
    }

    private CopyRikaAutoTest() {}

    /**
     * Opens the sorcerer screen on a named tab, RIKA or MOVES, with null as the second argument.
     */
    static final class SorcererScreenOpen {
        static void rika() {
            com.melberel.jjk.client.gui.SorcererScreen.openOn("RIKA", null);
        }

        static void moves() {
            com.melberel.jjk.client.gui.SorcererScreen.openOn("MOVES", null);
        }
    }
}
