/*
 * Queues a scripted in-game run of technique checks and named screenshots through a
 * caller-supplied step callback. plan chains five sections: the Finger Bearer, Shadow Storage,
 * Hakari, Mahito and Kirara. planV2 queues only a closer set of Finger Bearer camera shots. The
 * section methods only enqueue lambdas, and the work happens when the caller runs them, so steps
 * hand entities and baseline health values to later steps through the static map V under string
 * keys. Results collect in the static pass and fail counters through check. Server-side work goes
 * through server, and the camera is steered with D10TechAutoTest.watch and, in most sections,
 * released with unwatch at the end.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.R5AutoTest;

import net.minecraft.server.level.ServerPlayer;

/**
 * R13 checks and screenshots: the Finger Bearer, Shadow Storage, Hakari's jackpot,
 * Mahito's passive and Kirara's Attraction.
 */
public final class B19TechsAutoTest {

    /**
     * Running totals that check increments; nothing here resets them, so each DONE log line
     * reports every check recorded since the class was loaded, across both plans.
     */
    static int pass, fail;
    /**
     * Store shared between queued steps: a step puts an entity or number under a key, and later
     * steps read it back with a cast, so a key read before its step has run gives null.
     */
    static final java.util.Map<String,Object> V = new java.util.HashMap<>();
    /**
     * Only ok decides pass or fail; detail is only logged, to show the measured values next to the
     * verdict.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }
    /**
     * Server-side lambdas are handed unchanged to D10TechAutoTest.server.
     */
    static void server(java.util.function.Consumer<ServerPlayer> r) { D10TechAutoTest.server(r); }
    /**
     * Clears the caster's cooldowns and fills its CE to maximum before casting, so an earlier cast
     * in the run can't block this one; key is a technique/move path parsed by MoveRef, and aim is
     * passed as the target.
     */
    static void press(net.minecraft.world.entity.LivingEntity c, String key, net.minecraft.world.entity.LivingEntity aim) {
        var d = c.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
        d.clearCooldowns();
        d.setCe(d.maxCe());
        com.melberel.jjk.technique.Casting.press(c, d, com.melberel.jjk.technique.MoveRef.parse(key), aim);
    }
    /**
     * Returns the far husk stored by fingerBearer's first step, or null before that step has run.
     */
    static net.minecraft.world.entity.Mob husk() { return (net.minecraft.world.entity.Mob) V.get("husk"); }
    /**
     * Health of the stored living entity, or -1 when nothing is stored under k; for example,
     * hp("near") is -1 until the Energy Burst step puts that husk.
     */
    static float hp(String k) { var e = (net.minecraft.world.entity.LivingEntity) V.get(k); return e == null ? -1 : e.getHealth(); }

    /**
     * The sections enqueue in this fixed order, and each reuses the same V keys and camera;
     * command is passed in but not used here.
     */
    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
                            java.util.function.Consumer<String> command,
                            java.util.function.Consumer<String> shot) {
        // B18TechvisAutoTest.init is given the step callback first, so its steps queue ahead of
        // every section.
        B18TechvisAutoTest.init(step);
        fingerBearer(step, shot);
        shadowStorage(step, shot);
        hakari(step, shot);
        mahito(step);
        kirara(step, shot);
        // The closing step releases the camera and logs the accumulated totals.
        step.accept(5, () -> {
            D10TechAutoTest.unwatch();
            JJK.LOGGER.info("[R13] b19_techs DONE pass={} fail={}", pass, fail);
        });
    }

    /** A closer set of Finger Bearer shots, ending on the player standing with raw cursed energy. */
    public static void planV2(java.util.function.BiConsumer<Integer, Runnable> step,
                              java.util.function.Consumer<String> command,
                              java.util.function.Consumer<String> shot) {
        // Starts with the same init call as plan, but queues no checks, so its DONE line reports
        // the counters unchanged by this plan.
        B18TechvisAutoTest.init(step);
        step.accept(20, () -> server(p -> {
            B14FxbAutoTest.ground(p);
            // The player is given raw_cursed_energy here, rather than limitless as in
            // fingerBearer, which the closing player shot relies on.
            D10TechAutoTest.stand(p, "raw_cursed_energy", 3, 0, -6, D10TechAutoTest.at(0, 1.5, 0));
            var fb = R5AutoTest.curse(p, com.melberel.jjk.entity.curse.SpiritKind.FINGER_BEARER, 0, 0);
            // Turning AI off and zeroing yaw, head and body rotation fixes the curse's facing, so
            // the camera angles below frame it the same way on every run.
            fb.setNoAi(true);
            fb.snapTo(fb.getX(), fb.getY(), fb.getZ(), 0, 0);
            fb.setYHeadRot(0);
            fb.yBodyRot = 0;
            V.put("fb", fb);
            // an invisible stand-in at head height for the close-up camera
            var mk = (net.minecraft.world.entity.decoration.ArmorStand)
                    net.minecraft.world.entity.EntityTypes.ARMOR_STAND
                            .create(p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            mk.snapTo(fb.getX(), fb.getY() + 1.75, fb.getZ(), 0, 0);
            mk.setInvisible(true);
            mk.setNoGravity(true);
            p.level().addFreshEntity(mk);
            V.put("mk", mk);
            D10TechAutoTest.watch(fb, 0, 4.5, 1.6);
        }));
        step.accept(60, () -> shot.accept("b19t_fb_front_v2"));
        // Each camera move gets its own short step ahead of the step that takes the shot; the
        // numeric watch arguments differ per view.
        step.accept(2, () -> D10TechAutoTest.watch((net.minecraft.world.entity.LivingEntity) V.get("fb"), 35, 4.2, 2.0));
        step.accept(30, () -> shot.accept("b19t_fb_34_v2"));
        step.accept(2, () -> D10TechAutoTest.watch((net.minecraft.world.entity.LivingEntity) V.get("mk"), 8, 1.9, 1.2));
        step.accept(25, () -> shot.accept("b19t_fb_head_v2"));
        step.accept(2, () -> D10TechAutoTest.watch((net.minecraft.world.entity.LivingEntity) V.get("mk"), 38, 2.1, 1.3));
        step.accept(25, () -> shot.accept("b19t_fb_head34_v2"));
        step.accept(2, () -> D10TechAutoTest.watch((net.minecraft.world.entity.LivingEntity) V.get("fb"), 195, 4.5, 1.6));
        step.accept(30, () -> shot.accept("b19t_fb_back_v2"));
        // the player, standing with raw cursed energy
        step.accept(2, () -> D10TechAutoTest.watch(net.minecraft.client.Minecraft.getInstance().player, 30, 3.2, 1.2));
        // This shot is taken of the client player, which the previous step set as the camera
        // target.
        step.accept(40, () -> shot.accept("b19t_rawce_player_v2"));
        step.accept(5, () -> {
            D10TechAutoTest.unwatch();
            JJK.LOGGER.info("[R13] b19_techs_v2 DONE pass={} fail={}", pass, fail);
        });
    }

    /* ---------- the Finger Bearer ---------- */

    static void fingerBearer(java.util.function.BiConsumer<Integer, Runnable> step,
                             java.util.function.Consumer<String> shot) {
        // Sets the scene for the whole section: ground, player, a frozen curse and a distant husk,
        // all of which later steps read from V.
        step.accept(20, () -> server(p -> {
            B14FxbAutoTest.ground(p);
            // The player stands with limitless here, so the curse, not the player, casts raw
            // cursed energy until the closing player shots.
            D10TechAutoTest.stand(p, "limitless", 0, 0, -6, D10TechAutoTest.at(0, 1.5, 0));
            var fb = R5AutoTest.curse(p, com.melberel.jjk.entity.curse.SpiritKind.FINGER_BEARER, 0, 0);
            fb.setNoAi(true);
            fb.snapTo(fb.getX(), fb.getY(), fb.getZ(), 0, 0);
            fb.setYHeadRot(0);
            fb.yBodyRot = 0;
            V.put("fb", fb);
            // The far husk is created with 400 health; the band and orb checks only compare its
            // health before and after each hit, and it is topped up to full between them.
            V.put("husk", B14FxbAutoTest.husk(p, 0, 12, 400f));
            // the aura takes the curse palette; the raw cursed energy moves are gold
            check("19.35 the Finger Bearer's aura is a curse's purple, its attacks golden",
                    com.melberel.jjk.fx.CePalette.of(null, fb) == 0x8A2BE2
                            && com.melberel.jjk.technique.TechniqueRegistry.get("raw_cursed_energy").color() == 0xF2C230,
                    Integer.toHexString(com.melberel.jjk.fx.CePalette.of(null, fb)));
            D10TechAutoTest.watch(fb, 0, 6.5, 1.6);
        }));
        step.accept(30, () -> shot.accept("b19t_fb_front"));
        step.accept(2, () -> D10TechAutoTest.watch((net.minecraft.world.entity.LivingEntity) V.get("fb"), 35, 5.5, 2.0));
        step.accept(15, () -> shot.accept("b19t_fb_34"));
        // an invisible stand-in at head height for the close-up camera
        step.accept(2, () -> server(p -> {
            // Reads back the curse stored by the first step, which must have run first.
            var fb = (com.melberel.jjk.entity.curse.CursedSpirit) V.get("fb");
            var mk = (net.minecraft.world.entity.decoration.ArmorStand)
                    net.minecraft.world.entity.EntityTypes.ARMOR_STAND
                            .create(p.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            mk.snapTo(fb.getX(), fb.getY() + 1.75, fb.getZ(), fb.getYRot(), 0);
            mk.setInvisible(true);
            mk.setNoGravity(true);
            p.level().addFreshEntity(mk);
            V.put("mk", mk);
            D10TechAutoTest.watch(mk, 15, 2.0, 1.2);
        }));
        step.accept(15, () -> shot.accept("b19t_fb_head"));
        step.accept(2, () -> D10TechAutoTest.watch((net.minecraft.world.entity.LivingEntity) V.get("mk"), 40, 2.2, 1.3));
        step.accept(15, () -> server(p -> ((net.minecraft.world.entity.LivingEntity) V.get("mk")).discard()));
        step.accept(1, () -> shot.accept("b19t_fb_head34"));
        step.accept(2, () -> D10TechAutoTest.watch((net.minecraft.world.entity.LivingEntity) V.get("fb"), 200, 5.0, 1.6));
        step.accept(15, () -> shot.accept("b19t_fb_back"));

        // the Elastic Band
        step.accept(28, () -> server(p -> {
            var fb = (com.melberel.jjk.entity.curse.CursedSpirit) V.get("fb");
            // The first press, through the resetting press helper, readies the band; the release
            // comes from a second press two steps later.
            press(fb, "raw_cursed_energy/slingshot", husk());
            D10TechAutoTest.watch(fb, 60, 6.0, 1.8);
        }));
        step.accept(2, () -> shot.accept("b19t_fb_band"));
        step.accept(4, () -> D10TechAutoTest.watch((net.minecraft.world.entity.LivingEntity) V.get("fb"), 20, 4.5, 2.4));
        step.accept(1, () -> shot.accept("b19t_fb_band_front"));
        // the second press releases the band at the husk
        step.accept(1, () -> server(p -> {
            // The baseline is recorded just before the release, so damage counted by the check
            // comes from the release onward.
            V.put("h0", husk().getHealth());
            var fb = (com.melberel.jjk.entity.curse.CursedSpirit) V.get("fb");
            // Calls Casting.press directly instead of the press helper, so the cooldowns and CE
            // the first press left are kept; the helper would reset them before casting.
            com.melberel.jjk.technique.Casting.press(fb,
                    fb.getData(com.melberel.jjk.registry.ModAttachments.SORCERER),
                    com.melberel.jjk.technique.MoveRef.parse("raw_cursed_energy/slingshot"), husk());
        }));
        step.accept(14, () -> shot.accept("b19t_fb_band_fly"));
        // Passes on any damage at all: health strictly below h0, for example 400 to 388, passes,
        // while an unchanged 400 fails.
        step.accept(2, () -> server(p -> check("19.35 the Elastic Band flies and hits",
                husk().getHealth() < (float) V.get("h0"), V.get("h0") + " -> " + husk().getHealth())));

        // Orb Blast
        step.accept(32, () -> server(p -> {
            // Restoring full health keeps the band's damage from counting toward the Orb Blast
            // result.
            husk().setHealth(husk().getMaxHealth());
            var fb = (com.melberel.jjk.entity.curse.CursedSpirit) V.get("fb");
            press(fb, "raw_cursed_energy/orb_blast", husk());
            D10TechAutoTest.watch(fb, 70, 6.0, 1.8);
        }));
        step.accept(2, () -> shot.accept("b19t_fb_orb"));
        step.accept(1, () -> server(p -> {
            // Same pattern as the band: a baseline is taken right before the direct second press
            // that releases the orb.
            V.put("h0", husk().getHealth());
            var fb = (com.melberel.jjk.entity.curse.CursedSpirit) V.get("fb");
            com.melberel.jjk.technique.Casting.press(fb,
                    fb.getData(com.melberel.jjk.registry.ModAttachments.SORCERER),
                    com.melberel.jjk.technique.MoveRef.parse("raw_cursed_energy/orb_blast"), husk());
        }));
        // wait before the mid-flight shot
        step.accept(6, () -> {});
        step.accept(18, () -> shot.accept("b19t_fb_orb_fly"));
        // The same strict before-and-after comparison as the band check, against the baseline h0
        // taken just before the release.
        step.accept(2, () -> server(p -> check("19.35 the Orb Blast bursts on the target",
                husk().getHealth() < (float) V.get("h0"), V.get("h0") + " -> " + husk().getHealth())));

        // the Energy Burst, against a husk close by
        step.accept(2, () -> server(p -> {
            var fb = (com.melberel.jjk.entity.curse.CursedSpirit) V.get("fb");
            // A second husk close to the player, with 200 health; it and its starting health are
            // stored for the check eight steps later.
            var near = B14FxbAutoTest.husk(p, 2.5, 1.5, 200f);
            V.put("near", near);
            V.put("n0", near.getHealth());
            press(fb, "raw_cursed_energy/energy_burst", near);
            D10TechAutoTest.watch(fb, 30, 7.0, 1.6);
        }));
        step.accept(5, () -> shot.accept("b19t_fb_burst"));
        // Compares the near husk's current health with n0, its health when it was placed.
        step.accept(8, () -> server(p -> check("19.35 the Energy Burst blasts what's round it",
                hp("near") < (float) V.get("n0"), V.get("n0") + " -> " + hp("near"))));
        // the player casts the band, seen in first person
        step.accept(30, () -> server(p -> {
            ((net.minecraft.world.entity.LivingEntity) V.get("fb")).discard();
            // The camera is released before the player takes over the casting in first person.
            D10TechAutoTest.unwatch();
            // The player now carries raw_cursed_energy and is aimed 1.2 above the far husk's feet,
            // so the first-person band points at it.
            D10TechAutoTest.stand(p, "raw_cursed_energy", 0, 0, -6, husk().position().add(0, 1.2, 0));
            D10TechAutoTest.camera(net.minecraft.client.CameraType.FIRST_PERSON);
            // Uses the press helper, so the player's own cooldowns and CE are reset first.
            press(p, "raw_cursed_energy/slingshot", husk());
        }));
        step.accept(2, () -> shot.accept("b19t_band_fp"));
        // ...and the same from a third-person camera
        step.accept(2, () -> D10TechAutoTest.watch(net.minecraft.client.Minecraft.getInstance().player, 40, 4.0, 1.6));
        step.accept(4, () -> shot.accept("b19t_band_player"));
        // Ends the section with the camera released, ready for Shadow Storage.
        step.accept(30, () -> D10TechAutoTest.unwatch());
    }

    /* ---------- Shadow Storage ---------- */

    static void shadowStorage(java.util.function.BiConsumer<Integer, Runnable> step,
                              java.util.function.Consumer<String> shot) {
        // Sets the player up with ten_shadows, a diamond sword in hand and an empty store, then
        // makes the first storage call.
        step.accept(10, () -> server(p -> {
            B14FxbAutoTest.ground(p);
            D10TechAutoTest.stand(p, "ten_shadows", 0, 0, 0, D10TechAutoTest.at(0, 0.2, 3));
            var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            // Both conditions must hold: the move must resolve and unlock at GRADE_3; a null first
            // resolve short-circuits, so the second call only runs on success.
            check("19.23 Shadow Storage is a Ten Shadows move (Grade 3)",
                    com.melberel.jjk.technique.MoveRef.parse("ten_shadows/shadow_storage").resolve() != null
                            && com.melberel.jjk.technique.MoveRef.parse("ten_shadows/shadow_storage").resolve().unlock()
                                == com.melberel.jjk.sorcerer.Grade.GRADE_3, "");
            // Removing "shadow_items" empties any earlier store, so the count after the first
            // storage can be required to be exactly one.
            d.extra().remove("shadow_items");
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIAMOND_SWORD));
            // storage returns an outcome string kept under "did"; the checks expect "stored" when
            // the slot is empty and "swapped" when it is full.
            V.put("did", com.melberel.jjk.technique.tenshadows.ShadowDetails.storage(p));
            D10TechAutoTest.watch(p, 50, 3.2, 1.0);
        }));
        step.accept(7, () -> shot.accept("b19t_shadow_sink"));
        // All three must hold: outcome "stored", an empty main hand and a stored count of 1.
        step.accept(20, () -> server(p -> check("19.23 the sword sank into the shadow: hand empty, one stored",
                "stored".equals(V.get("did")) && p.getMainHandItem().isEmpty()
                        && com.melberel.jjk.technique.tenshadows.ShadowDetails.storedCount(p) == 1,
                V.get("did") + " " + com.melberel.jjk.technique.tenshadows.ShadowDetails.storedCount(p))));
        // one slot: the next storage rises the sword and sinks the axe
        step.accept(14, () -> server(p -> {
            // The axe goes into the hand while the sword is still stored, so the next storage call
            // meets a full slot.
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_AXE));
            V.put("did", com.melberel.jjk.technique.tenshadows.ShadowDetails.storage(p));
        }));
        step.accept(30, () -> shot.accept("b19t_shadow_rise"));
        // A count still at 1 after the swap shows one item went in and one came out.
        step.accept(2, () -> server(p -> check("19.23 one slot: the axe went in, the sword rose back into the hand",
                "swapped".equals(V.get("did")) && p.getMainHandItem().is(net.minecraft.world.item.Items.DIAMOND_SWORD)
                        && com.melberel.jjk.technique.tenshadows.ShadowDetails.storedCount(p) == 1,
                V.get("did") + " " + p.getMainHandItem())));
        step.accept(2, () -> D10TechAutoTest.unwatch());
    }

    /* ---------- Hakari's Idle Death Gamble: the jackpot ---------- */

    static void hakari(java.util.function.BiConsumer<Integer, Runnable> step,
                       java.util.function.Consumer<String> shot) {
        // Gives the player the technique, switches to first person, then calls hit, whose
        // resulting CE-bar state the next step checks.
        step.accept(10, () -> server(p -> {
            D10TechAutoTest.stand(p, "idle_death_gamble", 0, 0, 0, D10TechAutoTest.at(0, 1, 6));
            // first person, so the HUD's CE bar is in the shot
            D10TechAutoTest.camera(net.minecraft.client.CameraType.FIRST_PERSON);
            com.melberel.jjk.technique.hakari.IdleDeathGambleTechnique.hit(p);
            var mc = net.minecraft.client.Minecraft.getInstance();
            mc.execute(() -> {
                if (mc.gui.hud.isHidden()) mc.gui.hud.toggle();  // keep the CE bar drawn for the shot
            });
        }));
        // The check runs on the client thread through execute, reading the client player's synced
        // data rather than the server's.
        step.accept(40, () -> {
            // the CE bar shows the jackpot countdown
            var mc = net.minecraft.client.Minecraft.getInstance();
            mc.execute(() -> {
                var d = mc.player.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
                // The upper bound 5020 equals 4:11 counted in ticks at 20 per second, so the
                // window 4900 to 5020 accepts a countdown up to 120 below that.
                float left = com.melberel.jjk.client.gui.CeBar.jackpotLeft(d, 0);
                // blend above 0.5 is required along with the countdown, so a correct count on a
                // mostly hidden bar still fails.
                check("19.37 the CE bar is the 4:11 countdown (synced end, bar up)",
                        left > 4900 && left < 5020
                                && com.melberel.jjk.client.gui.CeBar.blend() > 0.5f,
                        left + " blend " + com.melberel.jjk.client.gui.CeBar.blend());
            });
            shot.accept("b19t_jackpot_bar");
        });
        step.accept(20, () -> server(p -> {
            // Removing "jjk_jackpot_until" from the player's persistent data clears the player's
            // jackpot before the NPC part begins.
            p.getPersistentData().remove("jjk_jackpot_until");
            // an NPC Hakari
            V.put("hk", D10TechAutoTest.npc(p, com.melberel.jjk.entity.npc.NpcKind.HAKARI, 0, 5));
        }));
        step.accept(5, () -> server(p -> {
            var h = (com.melberel.jjk.entity.npc.SorcererNpc) V.get("hk");
            // The NPC starts at 30% of its maximum; a nominal 12% hit then leaves 18%, under the
            // quarter the later check names, for example 100 max gives 30, then 18.
            h.setHealth(h.getMaxHealth() * 0.3f);
            com.melberel.jjk.technique.hakari.IdleDeathGambleTechnique.rig(h);
            D10TechAutoTest.melee(p, h, h.getMaxHealth() * 0.12f);
            // Confirms the NPC's own sorcerer data lists idle_death_gamble, logging its technique
            // list as the detail.
            check("19.37 (the NPC carries the technique)",
                    h.getData(com.melberel.jjk.registry.ModAttachments.SORCERER)
                            .hasTechnique("idle_death_gamble"),
                    h.getData(com.melberel.jjk.registry.ModAttachments.SORCERER).techniques());
        }));
        step.accept(5, () -> server(p -> {
            var h = (com.melberel.jjk.entity.npc.SorcererNpc) V.get("hk");
            // Health above half one step after being left near 18% shows that the jackpot restored
            // it, as well as being reported as active.
            check("19.37 an NPC Hakari knocked under a quarter of its health hits the jackpot on its own",
                    com.melberel.jjk.technique.hakari.IdleDeathGambleTechnique.jackpot(h)
                            && h.getHealth() > h.getMaxHealth() * 0.5f,
                    h.getHealth() + "/" + h.getMaxHealth());
            // The NPC is discarded once checked, so it doesn't remain in the following Mahito
            // section.
            h.discard();
        }));
        step.accept(2, () -> D10TechAutoTest.unwatch());
    }

    /* ---------- Mahito: the removed moves and the passive ---------- */

    static void mahito(java.util.function.BiConsumer<Integer, Runnable> step) {
        // Runs all of Mahito's checks inside one server step, with no shots and no camera release.
        step.accept(10, () -> server(p -> {
            D10TechAutoTest.stand(p, "idle_transfiguration", 0, 0, 0, D10TechAutoTest.at(0, 1, 2.2));
            var t = com.melberel.jjk.technique.TechniqueRegistry.get("idle_transfiguration");
            boolean gone = true;
            // gone starts true and is ANDed for each id, so a single move still found under any of
            // the four ids makes it false.
            for (String id : new String[]{"soul_touch", "mass_transfiguration", "body_repel", "polymorphic_soul_isomer"})
                gone &= t.move(id) == null;
            check("19.38 Soul Touch, Mass Transfiguration, Body Repel and Polymorphic Soul Isomer are gone; Soul Touch is the passive",
                    gone && t.passive() != null && "Soul Touch".equals(t.passive().name()), "");
            // a bare-fisted hit on a zombie in full diamond armour
            var z = D10TechAutoTest.mob(p, net.minecraft.world.entity.EntityTypes.ZOMBIE, 0, 2.2, 200f, false);
            // Each of the four armour slots gets its matching diamond piece, and FEET falls
            // through to boots as the last branch.
            for (var s : new net.minecraft.world.entity.EquipmentSlot[]{net.minecraft.world.entity.EquipmentSlot.HEAD,
                    net.minecraft.world.entity.EquipmentSlot.CHEST, net.minecraft.world.entity.EquipmentSlot.LEGS,
                    net.minecraft.world.entity.EquipmentSlot.FEET})
                z.setItemSlot(s, new net.minecraft.world.item.ItemStack(s == net.minecraft.world.entity.EquipmentSlot.HEAD
                        ? net.minecraft.world.item.Items.DIAMOND_HELMET
                        : s == net.minecraft.world.entity.EquipmentSlot.CHEST
                        ? net.minecraft.world.item.Items.DIAMOND_CHESTPLATE
                        : s == net.minecraft.world.entity.EquipmentSlot.LEGS
                        ? net.minecraft.world.item.Items.DIAMOND_LEGGINGS
                        : net.minecraft.world.item.Items.DIAMOND_BOOTS));
            // melee returns the damage dealt from a nominal 6-point bare-fisted hit.
            float dealt = D10TechAutoTest.melee(p, z, 6f);
            // Full diamond armour cuts a 6-point hit well below 5.5 in vanilla damage rules, so
            // dealt at 5.5 or more shows the blow bypassed it; soulBlow and the mark must also
            // hold.
            check("19.38 Soul Touch (passive): a bare fist is a soul blow - through full diamond armour, and it leaves the touch",
                    com.melberel.jjk.technique.idletransfiguration.IdleTransfigurationTechnique
                            .soulBlow(p.damageSources().playerAttack(p), z)
                            && com.melberel.jjk.technique.idletransfiguration.SoulMark.marked(p, z)
                            && dealt >= 5.5f, "dealt " + dealt);
            // The zombie is discarded inside the same step, after the checks have read it.
            z.discard();
        }));
    }

    /* ---------- Kirara's Attraction ---------- */

    static void kirara(java.util.function.BiConsumer<Integer, Runnable> step,
                       java.util.function.Consumer<String> shot) {
        // Places the first zombie, marks it with Star Mark and checks the mark, then sets up the
        // constellation cast on a second target.
        step.accept(10, () -> server(p -> {
            B14FxbAutoTest.ground(p);
            var z1 = D10TechAutoTest.mob(p, net.minecraft.world.entity.EntityTypes.ZOMBIE, 0, 4, 200f, false);
            V.put("z1", z1);
            D10TechAutoTest.stand(p, "love_rendezvous", 0, 0, 0, z1.position().add(0, 1, 0));
            D10TechAutoTest.press(p, "love_rendezvous/star_mark", z1);
            var d = com.melberel.jjk.sorcerer.SorcererManager.data(p);
            // getLongOr returns 0 for an absent key, so the timer part only passes when
            // "jjk_lr_until" holds exactly Long.MAX_VALUE.
            check("19.39 Star Mark: marked, no cooldown, no timer",
                    com.melberel.jjk.technique.npconly.LoveRendezvousTechnique.star(z1) == 1
                            && d.cooldown("love_rendezvous/star_mark") == 0
                            && z1.getPersistentData().getLongOr("jjk_lr_until", 0) == Long.MAX_VALUE,
                    com.melberel.jjk.technique.npconly.LoveRendezvousTechnique.star(z1) + " cd "
                            + d.cooldown("love_rendezvous/star_mark"));
            // a second target further off, with nothing near it to throw
            var z2 = D10TechAutoTest.mob(p, net.minecraft.world.entity.EntityTypes.ZOMBIE, 9, 10, 200f, false);
            // The second zombie and its starting health are stored for the checks in the next
            // steps.
            V.put("z2", z2);
            V.put("z20", z2.getHealth());
            d.clearCooldowns(); // reset after the Star Mark press
            d.setCe(d.maxCe());
            // cast a little later, once the camera is on the target
            com.melberel.jjk.util.Scheduler.later(12,
                    () -> D10TechAutoTest.press(p, "love_rendezvous/constellation", z2));
            // The constellation press is scheduled 12 later, after this watch call has pointed the
            // camera at z2.
            D10TechAutoTest.watch(z2, 120, 13.0, 2.5);
        }));
        // An empty step only waits, giving the cast time to tear up the ground before the count.
        step.accept(6, () -> {});
        step.accept(2, () -> server(p -> {
            var z2 = (net.minecraft.world.entity.Mob) V.get("z2");
            // Counts block displays within 14 blocks on every side of z2's bounding box; three or
            // more pass.
            int n = p.level().getEntitiesOfClass(net.minecraft.world.entity.Display.BlockDisplay.class,
                    z2.getBoundingBox().inflate(14)).size();
            // the torn-up chunk is made of block displays
            check("19.39 Attraction with nothing near: a chunk of ground torn up (not a car)",
                    n >= 3, n);
        }));
        step.accept(25, () -> shot.accept("b19t_kirara_chunk"));
        step.accept(2, () -> server(p -> {
            // Passes when z2's health is strictly below z20, its starting health.
            check("19.39 ...and flung into the target",
                    hp("z2") < (float) V.get("z20"), V.get("z20") + " -> " + hp("z2"));
            // clearAll runs before the mark check, so star(z1) must now be negative where it was 1
            // before.
            com.melberel.jjk.technique.npconly.LoveRendezvousTechnique.clearAll(p);
            var z1 = (net.minecraft.world.entity.Mob) V.get("z1");
            check("19.39 the marks come off at will",
                    com.melberel.jjk.technique.npconly.LoveRendezvousTechnique.star(z1) < 0,
                    com.melberel.jjk.technique.npconly.LoveRendezvousTechnique.star(z1));
        }));
        // The final section ends with the camera released, before plan's closing log step.
        step.accept(2, () -> D10TechAutoTest.unwatch());
    }

    /**
     * All members are static, and the private constructor means no instances are made.
     */
    private B19TechsAutoTest() {}
}
