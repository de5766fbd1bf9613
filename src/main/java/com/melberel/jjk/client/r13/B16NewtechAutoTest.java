/*
 * Drives an automated in-game check of the newer techniques, weapons and models by queuing timed
 * steps through the `step` callback that `plan` receives. Most steps run against the server player
 * through `server`. A step stages a husk with `setup`, which stores it in the shared map `V`, then
 * presses or releases a move. Later steps compare the husk's health against a baseline also kept
 * in `V`, and `check` logs PASS or FAIL while counting each. The sections depend on running in
 * `plan`'s order, because each reads the `V` entries that earlier steps wrote.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.speech.Speech;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.TechniqueRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Auto test for the new techniques, built on the b14 husk, ground and
 * aim helpers and the d10 camera tools.
 */
public final class B16NewtechAutoTest {

    /**
     * Count of passed checks. Neither counter is reset in this class, so running `plan` again in
     * the same session adds to the earlier totals.
     */
    static int pass = 0;

    static int fail = 0;

    /**
     * Tallies one result and logs it with the `[R13]` tag. `detail` is printed on both outcomes,
     * so a failing line carries the value that decided it.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) {
            pass++;
        } else {
            fail++;
        }
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Delegates to the d10 helper, so every server-side action here goes through the same path
     * that suite uses.
     */
    static void server(Consumer<ServerPlayer> r) {
        D10TechAutoTest.server(r);
    }

    /**
     * Offsets are passed to the d10 helper, which places them relative to `D10TechAutoTest.base`;
     * the staging step in `plan` sets that base.
     */
    static Vec3 at(double dx, double dy, double dz) {
        return D10TechAutoTest.at(dx, dy, dz);
    }

    /** Clear cooldowns, top up CE, then press. */
    static void press(ServerPlayer p, String key, LivingEntity aim) {
        SorcererData d = SorcererManager.data(p);
        // Resetting before every press lets consecutive steps reuse a move without being blocked
        // by the cooldown or the CE spent in an earlier step.
        d.clearCooldowns();
        d.setCe(d.maxCe());
        Casting.press(p, d, MoveRef.parse(key), aim);
    }

    /**
     * Unlike `press`, this neither clears cooldowns nor refills CE, so it relies on the matching
     * `press` having just started the charge.
     */
    static void release(ServerPlayer p, String key, LivingEntity aim) {
        Casting.release(p, SorcererManager.data(p), MoveRef.parse(key), aim);
    }

    /** A husk dummy placed by the b14 helper. */
    static Mob husk(ServerPlayer p, double dx, double dz) {
        // Every husk in this suite is created with the same `400f` argument, passed unchanged to
        // the b14 helper.
        return B14FxbAutoTest.husk(p, dx, dz, 400f);
    }

    /** A husk {@code dist} ahead, the player standing with {@code tech} and aiming at it. */
    static Mob setup(ServerPlayer p, String tech, double dist) {
        // Uses the default aim hold of 80; the Slingshot step passes 25 instead.
        return setup(p, tech, dist, 80);
    }

    /**
     * Order matters here. The ground is laid first, then the husk is placed `dist` along z, and
     * only then is the player stood aiming 1.2 above the husk's feet. Each call replaces the
     * `"husk"` entry, so `hp()` and later steps always see the newest husk.
     */
    static Mob setup(ServerPlayer p, String tech, double dist, int hold) {
        B14FxbAutoTest.ground(p);
        Mob h = husk(p, 0, dist);
        D10TechAutoTest.stand(p, tech, 0, 0, 0, h.position()
                .add(0, 1.2, 0));
        B14FxbAutoTest.holdAim(p, hold);
        V.put("husk", h);
        return h;
    }

    /**
     * Returns 0 when no husk has been stored, so health can be read before any setup without a
     * null dereference.
     */
    static float hp() {
        Mob h = (Mob) V.get("husk");
        return h == null ? 0f : h.getHealth();
    }

    /**
     * State shared between steps that run at different times. Keys used: `husk`, `hp0` (husk
     * health baseline), `me0` (player health), `p0` (player position), `d0` and `spiked` (health
     * at the first Spike Bloom hit).
     */
    static final Map<String, Object> V = new HashMap<>();

    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        // The flag lives on `InventoryCurseAutoTest` and is shared with it, so the tick listener
        // is added only once however many suites call `plan`.
        if (!InventoryCurseAutoTest.listening) {
            InventoryCurseAutoTest.listening = true;
            NeoForge.EVENT_BUS.addListener(InventoryCurseAutoTest::tick);
        }
        // Warm-up wait.
        step.accept(100, () -> {
        });
        // Staging step: fixes the base position, sets world rules and prepares the player's
        // sorcerer data before any technique runs.
        step.accept(30, () -> server(p -> {
            // Stage a few blocks above the reset point, at noon in clear weather.
            D10TechAutoTest.base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            // The R5 helpers share the same base, so anything they place lines up with the d10 and
            // b14 placements.
            R5AutoTest.base = D10TechAutoTest.base;
            B14FxbAutoTest.ground(p);
            // Each command runs as the player. Frozen noon, no natural spawns and clear weather
            // keep screenshots and health readings from changing between runs.
            for (String c : List.of("time set noon", "gamerule advance_time false", "gamerule spawn_mobs false", "weather clear", "difficulty normal", "gamerule send_command_feedback false", "gamerule mob_griefing true", "effect clear @s"))
                D10TechAutoTest.run(p, c);
            // Silence NPC chatter.
            Speech.chatterOn = false;
            // Awakened, not heavenly, level 45 and zero fingers. `sync` pushes this state to the
            // client before any technique is pressed.
            SorcererData d = SorcererManager.data(p);
            d.setAwakened(true);
            d.setHeavenly(false);
            d.setLevel(45);
            d.setFingers(0);
            SorcererManager.sync(p);
            var mc = Minecraft.getInstance();
            // The HUD is client-side, so the work is posted to the client thread. The `isHidden`
            // guard makes the toggle hide the HUD rather than flip it back on.
            mc.execute(() -> {
                // Hide the HUD for the screenshots.
                if (!mc.gui.hud.isHidden()) {
                    mc.gui.hud.toggle();
                }
            });
        }));

        // Each section below only queues steps; their waits run one after another in this call
        // order.
        rolls(step);

        /** CONSTRUCTION: spikes, the sphere, the suit. */
        construction(step, shot);

        /** PHOTO MANIPULATION: Snap, Zoom In - 1st-person. */
        photo(step, shot);

        /** RAW CURSED ENERGY. */
        fingerBearer(step, shot);

        /** EXPLOSIVE FLESH. */
        hazenoki(step);

        /** SHIKIGAMI TRAILS. */
        dhruv(step, shot);

        /** CURSED COCKROACHES. */
        roaches(step);

        /** STEAM SORCERY + NEW-TECH WEAPONS. */
        steam(step);
        weapons(step);

        /** MODELS - a front and a side vista gallery. */
        models(step, shot);

        // Last step: frees the camera and logs the totals for the whole run.
        step.accept(5, () -> {
            D10TechAutoTest.unwatch();
            JJK.LOGGER.info("[R13] b16_newtech DONE pass={} fail={}", pass, fail);
        });
    }

    // --- 16.18 ---------------------------------------------------------
    static void rolls(java.util.function.BiConsumer<Integer, Runnable> step) {
        step.accept(2, () -> {
            // Maps technique id to a float, which is logged as the detail of each rollable check.
            Map<String, Float> table = com.melberel.jjk.sorcerer.TechniqueRoll.table();
            // Each of these must be in the roll table.
            for (String id : List.of("construction", "photo_manipulation", "raw_cursed_energy", "explosive_flesh", "trail_shikigami", "cursed_cockroaches", "steam_sorcery", "puppet_manipulation"))
                check("16.18 " + id + " is rollable", table.containsKey(id), table.get(id));
            // NPC-only: registered, but never in the roll table.
            check("16.18 Rot Technique is NPC-only", !table.containsKey("rot_technique") && TechniqueRegistry.get("rot_technique") != null, "");
            // Checks that three curse kinds carry the new techniques through their `technique`
            // field: the Finger Bearer raw cursed energy, Kurourushi the cockroaches, and the
            // Cursed Womb rot.
            check("16.18 curses carry the new techniques", "raw_cursed_energy".equals(SpiritKind.FINGER_BEARER.technique) && "cursed_cockroaches".equals(SpiritKind.KUROURUSHI.technique) && "rot_technique".equals(SpiritKind.CURSED_WOMB.technique), "");
        });
    }

    // --- CONSTRUCTION ---------------------------------------------------
    static void construction(java.util.function.BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        // Liquid Metal on a husk.
        step.accept(5, () -> server(p -> {
            // The husk stands 7 ahead, and its starting health becomes the baseline for the first
            // health-drop check.
            Mob h = setup(p, "construction", 7);
            V.put("hp0", h.getHealth());
            press(p, "construction/liquid_metal", h);
            D10TechAutoTest.watch(p, 120, 6, 1.4);
        }));
        step.accept(20, () -> shot.accept("b16n_liquid_metal"));
        // `(float) V.get("hp0")` unboxes the stored Float, so this check must run after a step has
        // written `hp0`.
        step.accept(2, () -> check("Liquid Metal hits", hp() < (float) V.get("hp0"), hp()));
        // Spike Bloom: charge on the husk, then release.
        step.accept(30, () -> server(p -> {
            // The baseline is taken from the husk's current health, so damage already done by
            // Liquid Metal does not count toward Spike Bloom.
            V.put("hp0", hp());
            press(p, "construction/spike_bloom", (Mob) V.get("husk"));
        }));
        step.accept(10, () -> server(p -> release(p, "construction/spike_bloom", (Mob) V.get("husk"))));
        // Poll for the first hit and take the shot right then.
        for (int i = 0; i < 30; i++)
            step.accept(3, () -> {
                // Up to 30 polls spaced 3 apart cover about 90 units of wait. The first poll that
                // finds health below baseline records it under `spiked` and takes the shot. The
                // `containsKey` guard keeps later polls from shooting again.
                if (!V.containsKey("spiked") && hp() < (float) V.get("hp0")) {
                    V.put("spiked", hp());
                    shot.accept("b16n_spikes");
                }
            });
        // On a pass, the detail is the recorded health. On a fail, it is current health plus the
        // move being charged and Spike Bloom's cooldown, to show whether the charge ever fired.
        step.accept(2, () -> server(p -> check("Spike Bloom skewers", V.containsKey("spiked"), V.containsKey("spiked") ? V.get("spiked") : hp() + " charging '" + SorcererManager.data(p).charging() + "' cd " + SorcererManager.data(p).cooldown("construction/spike_bloom"))));
        // Insect Armour toggles ON - body shots from player and cam.
        step.accept(30, () -> server(p -> press(p, "construction/insect_armour", null)));
        step.accept(20, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            // All three checks read state after the toggle press: the toggle set, flight allowed
            // through `Progression.canFly`, and a Strength effect on the player.
            check("Insect Armour on", d.toggled("construction/insect_armour"), d.toggles());
            check("Insect Armour: may fly (wings)", com.melberel.jjk.sorcerer.Progression.canFly(d), "");
            check("Insect Armour: stronger", p.hasEffect(net.minecraft.world.effect.MobEffects.STRENGTH), "");
            D10TechAutoTest.watch(p, 150, 4, 1.2);
        }));
        step.accept(20, () -> shot.accept("b16n_insect_armour_back"));
        // Re-watches the client player from the d10 helper's view, giving the second armour
        // screenshot.
        step.accept(2, () -> D10TechAutoTest.watch(Minecraft.getInstance().player, 20, 4, 1.2));
        step.accept(20, () -> shot.accept("b16n_insect_armour_front"));
        // Presses the toggle again so the armour is not left as it was set for the True Sphere
        // steps.
        step.accept(2, () -> server(p -> press(p, "construction/insect_armour", null)));
        // True Sphere: a far husk, charged and released.
        step.accept(62, () -> server(p -> {
            // A new husk at 14, twice the Liquid Metal distance, with a new baseline.
            Mob h = setup(p, "construction", 14);
            V.put("hp0", h.getHealth());
            press(p, "construction/true_sphere", h);
        }));
        step.accept(16, () -> server(p -> release(p, "construction/true_sphere", (Mob) V.get("husk"))));
        step.accept(14, () -> D10TechAutoTest.watch(Minecraft.getInstance().player, 100, 9, 1.6));
        step.accept(40, () -> shot.accept("b16n_true_sphere"));
        step.accept(2, () -> {
            // The check passes if either fx path, `TechVisFx` or `VoxTech`, recorded where it drew
            // the sphere; both values are logged.
            check("True Sphere drawn", com.melberel.jjk.client.fx.TechVisFx.sphereDrawnAt != null || com.melberel.jjk.client.fx.voxel.VoxTech.sphereDrawnAt != null, com.melberel.jjk.client.fx.TechVisFx.sphereDrawnAt + " / " + com.melberel.jjk.client.fx.voxel.VoxTech.sphereDrawnAt);
            // The drop must exceed 30. For example, a baseline of 400 needs health below 370 to
            // pass.
            check("True Sphere crushes", hp() < (float) V.get("hp0") - 30, hp());
        });
    }

    // --- PHOTO MANIPULATION ---------------------------------------------
    static void photo(java.util.function.BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        // Snap hurts the husk.
        step.accept(5, () -> server(p -> {
            // A husk 9 ahead; Snap needs only one press, with no release.
            Mob h = setup(p, "photo_manipulation", 9);
            V.put("hp0", h.getHealth());
            press(p, "photo_manipulation/snap", h);
            D10TechAutoTest.watch(p, 140, 4, 1.4);
        }));
        step.accept(15, () -> shot.accept("b16n_photo_3p"));
        step.accept(2, () -> check("Snap hurts", hp() < (float) V.get("hp0"), hp()));
        // Zoom In, first-person: the husk is pulled toward the player.
        step.accept(3, () -> {
            // The watch camera is released before switching to first person; otherwise the shot
            // would still come from the watch view.
            D10TechAutoTest.unwatch();
            D10TechAutoTest.camera(CameraType.FIRST_PERSON);
            server(p -> press(p, "photo_manipulation/zoom", (Mob) V.get("husk")));
        });
        step.accept(5, () -> shot.accept("b16n_photo_fp"));
        step.accept(1, () -> server(p -> {
            Mob h = (Mob) V.get("husk");
            // Takes the dot product of the husk's velocity with the unit vector from husk to
            // player. For example, a husk moving (0,0,-0.5) with the player straight along -z
            // gives 0.5, which passes the 0.3 bar.
            check("Zoom In yanks it toward you", h.getDeltaMovement()
                .dot(p.position()
                    .subtract(h.position())
                    .normalize()) > 0.3, h.getDeltaMovement());
        }));
    }

    // --- THE FINGER BEARER ----------------------------------------------
    static void fingerBearer(java.util.function.BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        // Slingshot: charged on the husk.
        step.accept(5, () -> server(p -> {
            // Aim is held for 25 instead of the default 80, and the husk is 12 ahead.
            Mob h = setup(p, "raw_cursed_energy", 12, 25);
            V.put("hp0", h.getHealth());
            press(p, "raw_cursed_energy/slingshot", h);
            D10TechAutoTest.watch(p, 100, 6, 1.4);
        }));
        step.accept(26, () -> shot.accept("b16n_slingshot_pull"));
        step.accept(1, () -> {
            D10TechAutoTest.unwatch();
            D10TechAutoTest.camera(CameraType.FIRST_PERSON);
            // The player's position before release is saved so the next check can report how far
            // the release carried the player.
            server(p -> V.put("p0", p.position()));
        });
        // The release slams the target.
        step.accept(40, () -> server(p -> release(p, "raw_cursed_energy/slingshot", (Mob) V.get("husk"))));
        // The detail adds the distance from the saved `p0` to the player's current position,
        // formatted to one decimal.
        step.accept(12, () -> server(p -> check("Elastic Band (b19: was the Slingshot lunge) slams the target", hp() < (float) V.get("hp0"), hp() + " flung " + String.format("%.1f", p.position()
            .distanceTo((Vec3) V.get("p0"))))));
        // Cursed Blast on the same husk.
        step.accept(25, () -> server(p -> {
            Mob h = (Mob) V.get("husk");
            // Re-stands the player aiming at the same husk, which the Slingshot step may have
            // moved. A new baseline follows.
            D10TechAutoTest.stand(p, "raw_cursed_energy", 0, 0, 0, h.position()
                .add(0, 1.2, 0));
            V.put("hp0", hp());
            press(p, "raw_cursed_energy/cursed_blast", h);
        }));
        step.accept(2, () -> check("Cursed Blast", hp() < (float) V.get("hp0"), hp()));
    }

    // --- Hazenoki -------------------------------------------------------
    static void hazenoki(java.util.function.BiConsumer<Integer, Runnable> step) {
        // Tooth Bomb on a husk: hurts it and its user, without killing the user.
        step.accept(5, () -> server(p -> {
            Mob h = setup(p, "explosive_flesh", 8);
            V.put("hp0", h.getHealth());
            // The player's own health is recorded so the self-damage of Tooth Bomb can be
            // measured.
            V.put("me0", p.getHealth());
            press(p, "explosive_flesh/tooth_bomb", h);
        }));
        step.accept(25, () -> {
        });
        step.accept(2, () -> server(p -> {
            check("Tooth Bomb explodes", hp() < (float) V.get("hp0"), hp());
            // The player must lose health and still have more than 0.
            check("Explosive Flesh hurts its user (never lethal)", p.getHealth() < (float) V.get("me0") && p.getHealth() > 0, p.getHealth());
        }));
    }

    // --- Dhruv ----------------------------------------------------------
    static void dhruv(java.util.function.BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        step.accept(5, () -> server(p -> {
            Mob h = setup(p, "trail_shikigami", 8);
            V.put("hp0", h.getHealth());
            // Summon the land shikigami first, then the air one.
            press(p, "trail_shikigami/land_shikigami", h);
            press(p, "trail_shikigami/air_shikigami", h);
            // Marks the husk as the mob the player last hurt, in addition to passing it as the aim
            // target.
            p.setLastHurtMob(h);
        }));
        step.accept(100, () -> {
        });
        step.accept(2, () -> server(p -> {
            // More than 10 trail points must exist for this player after the wait of 100.
            check("Shikigami Trails: lines laid", com.melberel.jjk.technique.dhruv.Trails.points(p) > 10, com.melberel.jjk.technique.dhruv.Trails.points(p));
            check("Shikigami Trails: the lines cut", hp() < (float) V.get("hp0"), hp());
            // Watch the lines from the husk.
            D10TechAutoTest.watch((Mob) V.get("husk"), 150, 9, 3.0);
        }));
        step.accept(25, () -> shot.accept("b16n_trails"));
    }

    // --- Cursed cockroaches ---------------------------------------------
    static void roaches(java.util.function.BiConsumer<Integer, Runnable> step) {
        // A swarm on a husk: roaches hatch.
        step.accept(5, () -> server(p -> {
            // Stops the camera from following the Dhruv husk before a new husk replaces it.
            D10TechAutoTest.unwatch();
            Mob h = setup(p, "cursed_cockroaches", 8);
            press(p, "cursed_cockroaches/swarm", h);
        }));
        step.accept(10, () -> {
        });
        step.accept(2, () -> server(p -> {
            // Counts only cockroach-kind spirits within 20 blocks of the player's bounding box; at
            // least 3 must exist.
            long n = p.level()
                .getEntitiesOfClass(CursedSpirit.class, p.getBoundingBox()
                    .inflate(20), s -> s.kind() == SpiritKind.KUROURUSHI_ROACH)
                .size();
            check("Swarm hatches cockroaches", n >= 3, n);
        }));
    }

    // --- Steam sorcery --------------------------------------------------
    static void steam(java.util.function.BiConsumer<Integer, Runnable> step) {
        // Piston Punch on a close husk.
        step.accept(5, () -> server(p -> {
            // The husk stands 2.5 ahead, in punching range.
            Mob h = setup(p, "steam_sorcery", 2.5);
            V.put("hp0", h.getHealth());
            press(p, "steam_sorcery/piston_punch", h);
        }));
        step.accept(15, () -> {
        });
        step.accept(2, () -> check("Piston Punch (the normal)", hp() < (float) V.get("hp0"), hp()));
        // Reversal: Condensation on the husk moved 5 blocks further out.
        step.accept(2, () -> server(p -> {
            Mob h = (Mob) V.get("husk");
            // Moves the husk along z, the same axis `setup` placed it on, so it ends up 5 further
            // from the player.
            h.teleportTo(h.getX(), h.getY(), h.getZ() + 5);
            V.put("d0", h.distanceTo(p));
            SorcererManager.data(p);
            press(p, "steam_sorcery/condensation", h);
        }));
        step.accept(2, () -> server(p -> {
            Mob h = (Mob) V.get("husk");
            // Uses the same velocity-toward-player test as Zoom In, with a lower bar of 0.2.
            check("Reversal: Condensation pulls in", h.getDeltaMovement()
                .dot(p.position()
                    .subtract(h.position())
                    .normalize()) > 0.2, h.getDeltaMovement());
        }));
    }

    // --- 16.19 weapons --------------------------------------------------
    static void weapons(java.util.function.BiConsumer<Integer, Runnable> step) {
        // Nyoi Staff: only a charged target discharges.
        step.accept(5, () -> server(p -> {
            // Stands the player with `mythical_beast_amber` and puts the Nyoi Staff in the main
            // hand.
            Mob h = setup(p, "mythical_beast_amber", 8);
            V.put("hp0", h.getHealth());
            p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new net.minecraft.world.item.ItemStack(com.melberel.jjk.gear.NewTechWeapons.NYOI_STAFF.get()));
            // Order matters: `lightningRod` must return false on the uncharged husk, and only
            // after `charge(h, 3)` must it return true.
            check("16.19 Nyoi Staff: no discharge without a charged target", !com.melberel.jjk.gear.NewTechWeapons.lightningRod(p.level(), p, h), "");
            com.melberel.jjk.gear.NewTechWeapons.charge(h, 3);
            check("16.19 Nyoi Staff: discharges into a charged target", com.melberel.jjk.gear.NewTechWeapons.lightningRod(p.level(), p, h), "");
        }));
        step.accept(10, () -> {
        });
        // Checked after a wait of 10 so the bolt has time to land.
        step.accept(2, () -> check("16.19 Nyoi Staff bolt hurts", hp() < (float) V.get("hp0"), hp()));
        // Festering Life Sword: eggs implanted in the husk hatch into roaches.
        step.accept(5, () -> server(p -> {
            // A fresh husk at 3. Eggs are implanted by calling `implant` directly, not through a
            // sword hit.
            Mob h = setup(p, "steam_sorcery", 3);
            p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new net.minecraft.world.item.ItemStack(com.melberel.jjk.gear.NewTechWeapons.FESTERING_LIFE_SWORD.get()));
            com.melberel.jjk.gear.NewTechWeapons.implant(p.level(), h, p);
        }));
        step.accept(40, () -> {
        });
        step.accept(2, () -> server(p -> {
            long n = p.level()
                .getEntitiesOfClass(CursedSpirit.class, p.getBoundingBox()
                    .inflate(20), s -> s.kind() == SpiritKind.KUROURUSHI_ROACH)
                .size();
            // At least one cockroach spirit within 20 blocks counts as a hatch.
            check("16.19 Festering Life Sword: eggs hatch from the wound", n >= 1, n);
            // Empties the main hand so the sword is not carried into the model gallery.
            p.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, net.minecraft.world.item.ItemStack.EMPTY);
        }));
    }

    // --- the model vista ------------------------------------------------
    static void models(java.util.function.BiConsumer<Integer, Runnable> step, Consumer<String> shot) {
        // NPCs, curses and shikigami lined up in front of the player, AI off.
        step.accept(5, () -> server(p -> {
            // The player stands 9 back on z, looking at a point 1.4 above the base.
            B14FxbAutoTest.ground(p);
            D10TechAutoTest.stand(p, "construction", 0, 0, -9, at(0, 1.4, 0));

            int i = 0;
            // The three NPCs are spaced 3 apart: i = 0, 1, 2 gives x = -4.5, -1.5, 1.5. Each is
            // turned to yaw 180 on rotation, head and body, and its technique list is emptied.
            for (NpcKind k : List.of(NpcKind.HAZENOKI, NpcKind.DHRUV, NpcKind.HAIBARA)) {
                SorcererNpc n = D10TechAutoTest.npc(p, k, -4.5 + 3 * i++, 0);
                n.setYRot(180);
                n.setYHeadRot(180);
                n.setYBodyRot(180);
                n.getData(ModAttachments.SORCERER).setTechniques(List.of());
            }
            i = 0;
            // Two curses at x = -3 and 3, 5 along z. They are created directly, placed facing 180
            // with AI off and marked persistent before being added to the level.
            for (SpiritKind k : List.of(SpiritKind.FINGER_BEARER, SpiritKind.KUROURUSHI)) {
                CursedSpirit s = ModEntities.spirit(k).create(p.level(), EntitySpawnReason.COMMAND);
                Vec3 v = at(-3 + 6 * i++, 0, 5);
                s.snapTo(v.x, v.y, v.z, 180, 0);
                s.setNoAi(true);
                s.setPersistenceRequired();
                p.level().addFreshEntity(s);
                s.getData(ModAttachments.SORCERER).setTechniques(List.of());
            }
            i = 0;
            for (ShikigamiKind k : List.of(ShikigamiKind.DHRUV_RODENT, ShikigamiKind.DHRUV_PTEROSAUR)) {
                // Shikigami at x = -1.5 and 1.5, 3 back on z. Kinds flagged `flying` are raised
                // 1.5. The `600` argument goes to `summon` unchanged.
                Shikigami s = Shikigami.summon(k, p, at(-1.5 + 3 * i++, k.flying ? 1.5 : 0, -3), 600, null);
                s.setNoAi(true);
                s.setYRot(180);
            }
            D10TechAutoTest.unwatch();
            D10TechAutoTest.camera(CameraType.FIRST_PERSON);
        }));
        step.accept(40, () -> shot.accept("b16n_models_front"));
        // Side view.
        step.accept(2, () -> server(p -> D10TechAutoTest.stand(p, "construction", 6, 1, -4.0, at(0, 1.4, 1))));
        step.accept(30, () -> shot.accept("b16n_models_side"));
    }

    /**
     * Everything here is static, and the private constructor prevents instances.
     */
    private B16NewtechAutoTest() {}
}
