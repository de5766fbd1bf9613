/*
 * Runs a scripted, client-driven check of curse veils and the veil talisman, counting each passed
 * or failed assertion and logging a total at the end. plan hands a long sequence of numbered steps
 * to the caller's scheduler. Most steps run on a server player through server(): they change the
 * player's sorcerer profile, position or held item, then check the veil state in a later step. All
 * steps share the static fields below, so they must run in the order they are given. Client-only
 * steps press the forward key, call useItem and take screenshots through the shot consumer. The
 * player's sorcerer state is saved in the first working step and restored in the last one.
 */
package com.melberel.jjk.client.r10;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.games.CullingGames;
import com.melberel.jjk.games.outbreak.Outbreaks;
import com.melberel.jjk.gear.Breach;
import com.melberel.jjk.gear.Gear;
import com.melberel.jjk.lore.LoreRules;
import com.melberel.jjk.registry.ModItems;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.veil.Veil;
import com.melberel.jjk.veil.VeilManager;
import com.melberel.jjk.veil.VeilTalismanItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PortalProcessor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

/**
 * Auto-test battery for curse veils.
 *
 * <p>Each case drops or walks into a veil and reads back which side holds the player; the
 * assertions run in later steps, after the moves have settled.
 */
public final class VeilsAutoTest {

    private VeilsAutoTest() {}

    /**
     * The block four above the reset point, set in the first working step. Every teleport, the
     * veil centres and the outbreak spot are offsets from it.
     */
    static BlockPos base;
    /**
     * Reset to zero at the start; check() adds to them, and the last step logs them.
     */
    static int pass;
    static int fail;
    /**
     * The veil that the current checks read. It is replaced by drops, outbreak lookups and
     * talisman burns, and it is nulled after clears so that inside() reports false.
     */
    static Veil veil;
    /**
     * The number of veils recorded just before a refused burn, so the check can see that no new
     * veil was added.
     */
    static int veilCount;
    /**
     * The id of the outbreak's first veil. A later check requires a different id to prove that a
     * new veil replaced it.
     */
    static int oldVeilId;

    /** Sorcerer state saved at the start and restored at the end — the battery drives it. */
    static boolean savedAwakened;
    /**
     * Filled only in the first working step and written back in the last one.
     */
    static boolean savedHeavenly;
    /** The techniques known then — put back untouched, whatever they were. */
    static final List<String> SAVED = new ArrayList<>();

    /** The radius of the main test veil. */
    static final float R = 10f;

    /**
     * Forwards the consumer to R5AutoTest.server. An exception thrown inside a step is logged and
     * recorded as one failed check, instead of propagating and ending the run.
     */
    static void server(java.util.function.Consumer<ServerPlayer> r) {
        R5AutoTest.server(player -> {
            try {
                r.accept(player);
            } catch (Exception e) {
                JJK.LOGGER.error("[R10] veils step failed", e);
                check("veils step ran", false, e.toString());
            }
        });
    }

    /**
     * Counts the result and logs PASS or FAIL with the detail object, which is usually where(p) or
     * the value that was compared.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++;
        else fail++;
        JJK.LOGGER.info("[R10] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static Vec3 baseCentre() {
        // Returns (x+0.5, y+1, z+0.5) of base, which is the feet position that to(p, 0, yaw) uses.
        // This puts the player exactly at the veil's centre.
        return Vec3.atBottomCenterOf(base.above());
    }

    /** Teleports the player dz blocks along z from the base, facing the given yaw. */
    static void to(ServerPlayer p, double dz, float yaw) {
        // Moves along z only, from the centre: -7.5 is inside the radius-10 veil, -12 is 2 blocks
        // outside it, and -13.5 is 3.5 blocks outside it.
        p.connection.teleport(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5 + dz, yaw, 0f);
    }

    /** Whether the player's centre is inside the test veil. */
    static boolean inside(ServerPlayer p) {
        // Tests the bounding-box centre, not the feet. The null guard makes this false after the
        // veil is cleared.
        return veil != null && veil.contains(p.getBoundingBox().getCenter());
    }

    static String where(ServerPlayer p) {
        // Reports the distance from the bounding-box centre, which sits about 0.9 above the feet,
        // so a player at the centre reads roughly 0.90 rather than 0.00. heldSide is printed as
        // true, false, null or "-" when no veil is set.
        return String.format("%.2f from the centre, held %s",
                p.getBoundingBox().getCenter().distanceTo(baseCentre()),
                veil == null ? "-" : veil.heldSide(p.getUUID()));
    }

    /**
     * Writes all three fields and then syncs once, so each profile switch replaces the whole state
     * rather than merging with it.
     */
    static void sorcerer(ServerPlayer p, boolean awakened, boolean heavenly,
                                 List<String> techniques) {
        SorcererData d = SorcererManager.data(p);
        d.setAwakened(awakened);
        d.setHeavenly(heavenly);
        d.setTechniques(techniques);
        SorcererManager.sync(p);
    }

    static void unawakened(ServerPlayer p) {
        // Unawakened: no awakening, no restriction, no techniques. The battery expects
        // LoreRules.noCursedEnergy to be true for this profile.
        sorcerer(p, false, false, List.of());
    }

    static void heavenly(ServerPlayer p) {
        // Awakened but under Heavenly Restriction. This profile is also expected to count as
        // having no cursed energy.
        sorcerer(p, true, true, List.of());
    }

    static void plain(ServerPlayer p) {
        // An awakened sorcerer with one technique. This is the only profile expected to have
        // cursed energy, so veils let it through.
        sorcerer(p, true, false, List.of("divergent_fist"));
    }

    static void tp(ServerPlayer p, String at) {
        // Goes through the command path, like an operator's /tp, unlike to(), which moves the
        // player directly through the connection. The veil checks treat these two kinds of move
        // differently.
        R5AutoTest.run(p, "tp @s " + at);
    }

    /** A fresh talisman in the main hand, with the given damage (uses spent). */
    static ItemStack talisman(ServerPlayer p, int damage) {
        ItemStack s = new ItemStack(ModItems.VEIL_TALISMAN.get());
        // The damage is set before the stack goes into the hand. Callers keep the returned
        // reference, so later checks read this exact stack even after a burn has changed it.
        s.setDamageValue(damage);
        p.setItemSlot(EquipmentSlot.MAINHAND, s);
        return s;
    }

    /** Burn it — uses the main-hand item, as a right-click would. */
    static void burn(ServerPlayer p) {
        // Calls the item's use for the main hand on the server side directly. The client steps
        // further down use mc.gameMode.useItem instead.
        p.getMainHandItem().use(p.level(), p, InteractionHand.MAIN_HAND);
    }

    /**
     * Each step pairs an integer with an action. Empty runnables carry only their integer, which
     * spaces the steps that make a move from the steps that check its outcome.
     */
    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command,
                            Consumer<String> shot) {
        step.accept(100, () -> {});

        step.accept(20, () -> server(p -> {
            fail = 0;
            pass = 0;
            // Starts four blocks above DevAutoTest.resetPos when it exists, or above the player's
            // block otherwise. The value is copied into R5AutoTest.base so that R5AutoTest's
            // helpers work from the same spot.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = base;
            R5AutoTest.floor(p);
            // Clears leftover veils so that none from an earlier run holds the player before the
            // test veil drops.
            VeilManager.clear(p.level());
            R5AutoTest.run(p, "time set noon");

            SorcererData d = SorcererManager.data(p);
            savedAwakened = d.awakened();
            savedHeavenly = d.heavenly();
            SAVED.clear();
            // Copies the technique ids into SAVED before unawakened() overwrites them. The final
            // step hands this list back to setTechniques.
            SAVED.addAll(d.techniqueIds());

            p.setGameMode(GameType.SURVIVAL);
            p.setHealth(p.getMaxHealth());
            // Survival mode, full health and an empty inventory give every profile and talisman
            // check the same starting point.
            p.getInventory().clearContent();
            unawakened(p);

            check("who has no cursed energy: unawakened yes", LoreRules.noCursedEnergy(p), "");
            to(p, 0, 180f);
        }));

        step.accept(30, () -> server(p -> {
            heavenly(p);
            boolean hr = LoreRules.noCursedEnergy(p);
            plain(p);
            check("...Heavenly Restriction yes, an awakened sorcerer no",
                    hr && !LoreRules.noCursedEnergy(p), "");
            unawakened(p);

            // Centred on the player, so they stand under it when it lands.
            veil = VeilManager.drop(p.level(), baseCentre(), null, R, 6000);
        }));

        step.accept(5, () -> server(p -> {
            check("veils: an unawakened player under the veil when it lands is held inside",
                    Boolean.TRUE.equals(veil.heldSide(p.getUUID())), where(p));
            to(p, -13.5, 180f);
        }));
        step.accept(3, () -> {});

        step.accept(2, () -> server(p -> {
            check("veils: an unawakened player can't leave", inside(p), where(p));
            // The player is switched to Heavenly Restriction while still inside the veil, then
            // moved out again to check that this profile is also kept in.
            heavenly(p);
            to(p, -13.5, 180f);
        }));
        step.accept(3, () -> {});

        step.accept(2, () -> server(p -> {
            check("veils: a Heavenly Restriction player can't leave", inside(p), where(p));
            plain(p);
        }));
        // An awakened sorcerer walks out freely.
        step.accept(2, () -> server(p -> to(p, -13.5, 180f)));
        step.accept(3, () -> {});
        step.accept(2, () -> server(p -> {
            // A sorcerer must be both outside and untracked, so the veil holds no side for them at
            // all.
            check("veils: a sorcerer walks out freely",
                    !inside(p) && veil.heldSide(p.getUUID()) == null, where(p));
            unawakened(p);
        }));
        // An unawakened player outside is kept outside.
        step.accept(3, () -> server(p -> {
            // After unawakened() the same player, now outside, should be recorded on the outside.
            check("veils: an unawakened player outside is held outside",
                    Boolean.FALSE.equals(veil.heldSide(p.getUUID())), where(p));
            to(p, 0, 180f);
        }));
        step.accept(3, () -> {});
        step.accept(2, () -> server(p -> {
            check("veils: an unawakened player can't get in", !inside(p), where(p));
            // The player is placed 2 blocks outside the veil facing yaw 0, which is toward the
            // centre, so the forward key walks them straight into the curtain.
            to(p, -12, 0f);
        }));
        step.accept(10, () -> {});
        // The forward key is held on the client across the screenshot step and released about 40
        // units later, so the screenshot catches the player pressed against the wall.
        step.accept(15, () -> Minecraft.getInstance().options.keyUp.setDown(true));
        step.accept(2, () -> shot.accept("r10_veils_wall"));
        step.accept(15, () -> {});
        step.accept(10, () -> Minecraft.getInstance().options.keyUp.setDown(false));

        step.accept(2, () -> server(p -> {
            check("veils: walking into the curtain doesn't get them in",
                    !inside(p) && Boolean.FALSE.equals(veil.heldSide(p.getUUID())), where(p));
            // A chorus fruit teleport across the curtain is cancelled.
            Vec3 cc = baseCentre();
            // A synthetic chorus-fruit teleport event aimed at the veil centre. It is posted on
            // the bus, and only its cancellation flag is read; the player is not moved by it.
            EntityTeleportEvent.ItemConsumption ev = new EntityTeleportEvent.ItemConsumption(
                    p, new ItemStack(Items.CHORUS_FRUIT), cc.x, cc.y, cc.z);
            NeoForge.EVENT_BUS.post(ev);
            check("veils: chorus fruit can't carry them across", ev.isCanceled(), "");
            // An operator's /tp still goes through.
            tp(p, String.format(Locale.ROOT, "%.1f %.1f %.1f", cc.x, cc.y, cc.z));
        }));
        step.accept(3, () -> {});
        step.accept(2, () -> server(p -> {
            // An operator's /tp should both move the player inside and re-place them on the
            // inside.
            check("veils: an operator's /tp still takes them in",
                    inside(p) && Boolean.TRUE.equals(veil.heldSide(p.getUUID())), where(p));
            Vec3 cc = baseCentre();
            tp(p, String.format(Locale.ROOT, "%.1f %.1f %.1f", cc.x, cc.y, cc.z - 13.5));
        }));
        step.accept(3, () -> {});
        step.accept(2, () -> server(p -> {
            check("veils: ...and back out", !inside(p) && Boolean.FALSE.equals(veil.heldSide(p.getUUID())), where(p));
            // Creative mode is set before moving to the centre, so the check can show that a
            // creative player is neither blocked nor tracked.
            p.setGameMode(GameType.CREATIVE);
            to(p, 0, 180f);
        }));
        step.accept(3, () -> {});
        step.accept(2, () -> server(p -> {
            check("veils: a creative player goes where they like",
                    inside(p) && veil.heldSide(p.getUUID()) == null, where(p));
            p.setGameMode(GameType.SURVIVAL);
            heavenly(p);
        }));

        // One swing of the Inverted Spear cuts through the curtain, and the held player can
        // step out through the cut.
        step.accept(3, () -> server(p -> to(p, -7.5, 180f)));
        step.accept(5, () -> server(p -> {
            check("veils: a Heavenly Restriction player inside is held in",
                    Boolean.TRUE.equals(veil.heldSide(p.getUUID())), where(p));
            p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Gear.INVERTED_SPEAR.get()));
            // Breach.swing is called directly with the spear in hand, instead of going through a
            // client attack.
            Breach.swing(p);
            // Where the look ray leaves the veil's sphere.
            Vec3 eye = p.getEyePosition();
            Vec3 dir = p.getLookAngle();
            Vec3 o = eye.subtract(baseCentre());
            double b = o.dot(dir);
            // This is a ray-sphere intersection: with a unit look vector, |o + t·dir| = R gives t
            // = -b ± √(b² − (|o|² − R²)), and the + root is the exit point because the eye is
            // inside. For example, with the eye about 1.62 above the feet at -7.5 and looking
            // along -z: o = (0, 1.62, -7.5), b = 7.5, |o|² ≈ 58.87, √(56.25 + 41.13) ≈ 9.87, so t
            // ≈ 2.37.
            double t = -b + Math.sqrt(b * b - (o.lengthSqr() - R * R));
            Vec3 hit = eye.add(dir.scale(t));
            check("veils: the spear cuts the curtain", Breach.through(p.level(), hit), hit);
            // Step out through the cut, just past the curtain.
            Vec3 out = hit.add(Veil.normal(baseCentre(), hit).scale(1.2)).subtract(0, 0.9, 0);
            p.connection.teleport(out.x, out.y, out.z, 180f, 0f);
        }));
        step.accept(3, () -> {});
        step.accept(2, () -> server(p -> {
            check("veils: ...and they step out through the cut",
                    !inside(p) && Boolean.FALSE.equals(veil.heldSide(p.getUUID())), where(p));
            p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            // An operator's /tp takes them back to the centre.
            Vec3 cc = baseCentre();
            tp(p, String.format(Locale.ROOT, "%.1f %.1f %.1f", cc.x, cc.y, cc.z));
        }));

        step.accept(3, () -> {});
        step.accept(2, () -> server(p -> {
            // A dimension change with no portal in progress (a technique) isn't stopped.
            EntityTravelToDimensionEvent plainMove = new EntityTravelToDimensionEvent(p, Level.NETHER);
            NeoForge.EVENT_BUS.post(plainMove);
            // ...but one through a portal is.
            p.portalProcess = new PortalProcessor((Portal) (Object) Blocks.NETHER_PORTAL, p.blockPosition());
            EntityTravelToDimensionEvent ev =
                    new EntityTravelToDimensionEvent(p, Level.NETHER);
            NeoForge.EVENT_BUS.post(ev);
            check("veils: no slipping out of a veil through a portal", inside(p) && ev.isCanceled(),
                    where(p));
            check("veils: ...but a technique can still move them (Prison Realm)",
                    !plainMove.isCanceled(), "");

            // Forgetting the UUID drops the stored side. The next step expects the
            // still-unawakened player to be re-placed on the inside.
            VeilManager.forget(p.getUUID());
            check("veils: a new body (respawn, travel) is placed afresh",
                    veil.heldSide(p.getUUID()) == null, "");
            // A sorcerer's portal trip goes through.
            plain(p);
            EntityTravelToDimensionEvent ev2 =
                    new EntityTravelToDimensionEvent(p, Level.NETHER);
            NeoForge.EVENT_BUS.post(ev2);
            check("veils: a sorcerer's portal trip isn't stopped", !ev2.isCanceled(), "");
            // The fake portal state is cleared before the player is set back to unawakened.
            p.portalProcess = null;
            unawakened(p);
        }));
        step.accept(3, () -> server(p -> {
            check("veils: held in again", Boolean.TRUE.equals(veil.heldSide(p.getUUID())), where(p));
            // Starts lifting the veil. The next check expects a lifting veil to hold nobody.
            VeilManager.lift(p.level(), veil);
        }));
        step.accept(2, () -> server(p -> {
            check("veils: a lifting veil holds nobody",
                    veil.lifting() && veil.heldSide(p.getUUID()) == null, where(p));
            // The curtain lets them walk out again as it rolls up.
            to(p, -13.5, 180f);
        }));
        step.accept(3, () -> {});
        step.accept(2, () -> server(p -> {
            check("veils: ...so they can walk out as it rolls up", !inside(p), where(p));

            // Durations are capped at 20 minutes.
            ServerLevel level = p.level();
            // Placed 300 blocks along x so it does not overlap the main spot. Integer.MAX_VALUE
            // must come back as 24000 (20 minutes at 20 ticks per second).
            Veil big = VeilManager.drop(level, Vec3.atBottomCenterOf(base.offset(300, 0, 0)), null,
                    6f, Integer.MAX_VALUE);
            check("veils: no veil lasts longer than 20 minutes",
                    big.duration == 24000, big.duration);
            VeilManager.clear(level);
            veil = null;

            p.setGameMode(GameType.CREATIVE);
            to(p, 0, 180f);
            // Start an outbreak just north of the player; it drops its own veil.
            CullingGames.get(level.getServer()).join(p, false);
            Outbreaks o = Outbreaks.get(level.getServer());
            Outbreaks.stop(level);
            Outbreaks.start(level, o, SpiritKind.TEKE_TEKE, base.offset(0, 0, -14));
        }));

        step.accept(30, () -> {});
        step.accept(2, () -> server(p -> {
            // The lookup point is the centre of the block one above the outbreak spot, which
            // should lie inside the outbreak's veil.
            veil = VeilManager.containing(p.level(), Vec3.atCenterOf(base.offset(0, 1, -14)));
            check("veils: an outbreak veil drops, capped at 20 minutes",
                    veil != null && veil.duration == 24000,
                    veil == null ? "none" : veil.duration);
            // With no veil there is nothing to age, and the following check then fails on a null
            // veil.
            if (veil == null) return;
            oldVeilId = veil.id;
            // Setting age to duration − 1 leaves the veil one tick from running out, so it lifts
            // during the wait that follows.
            veil.age = veil.duration - 1;
        }));
        // Let the aged-out veil lift and the fight drop a new one.
        step.accept(45, () -> {});
        step.accept(30, () -> server(p -> {
            veil = VeilManager.containing(p.level(), Vec3.atCenterOf(base.offset(0, 1, -14)));
            // The id must differ from oldVeilId, which shows that the veil was replaced rather
            // than merely still present.
            check("veils: ...it lifts when its time is up, and the fight drops a new one",
                    veil != null && veil.id != oldVeilId && veil.duration <= 24000,
                    veil == null ? "none" : veil.id + " vs " + oldVeilId);
            Outbreaks.stop(p.level()); // lifts the fight's veil with the fight
        }));
        step.accept(30, () -> server(p -> {
            check("veils: stopping the outbreak lifts its veil", VeilManager.veils(p.level()).isEmpty(),
                    VeilManager.veils(p.level()).size());
            R5AutoTest.floor(p);
            VeilManager.clear(p.level());
            p.setGameMode(GameType.SURVIVAL);
            plain(p);
            to(p, 0, 180f);
        }));

        // ------------------------------------------------------------------ the talisman

        step.accept(5, () -> server(p -> {
            // A damage of 0 means all four uses are still available.
            ItemStack s = talisman(p, 0);
            check("talisman: 4 uses, doesn't stack",
                    s.getMaxDamage() == 4 && s.getMaxStackSize() == 1,
                    s.getMaxDamage() + " / " + s.getMaxStackSize());

            // Burning it costs a use and leaves the talisman in hand.
            burn(p);
            veil = VeilManager.ownedBy(p.getUUID());
            // 2400 ticks is two minutes. The same stack s must now show damage 1.
            check("talisman: burning it drops your veil (2 minutes) and uses one",
                    veil != null && veil.duration == 2400 && s.getDamageValue() == 1,
                    (veil == null ? "no veil" : veil.duration) + ", damage " + s.getDamageValue());
        }));
        // Burning it again is the switch: the same talisman lifts the veil, for free.
        step.accept(30, () -> server(p -> {
            // The hand stack is read again here so that the damage check applies to the talisman
            // that was actually burnt.
            ItemStack s = p.getMainHandItem();
            burn(p);
            check("talisman: burning it again lifts your veil, for free",
                    VeilManager.ownedBy(p.getUUID()) == null && veil != null && veil.lifting()
                            && s.getDamageValue() == 1 && !s.isEmpty(),
                    "damage " + s.getDamageValue());
        }));
        step.accept(26, () -> {});
        step.accept(2, () -> server(p -> {
            check("talisman: ...and the veil is gone",
                    VeilManager.containing(p.level(), p.position()) == null,
                    VeilManager.veils(p.level()).size());

            // One use left: the spent talisman stays in hand while its veil is up.
            ItemStack s = talisman(p, 3);
            burn(p);
            check("talisman: the last use stays in hand (spent) while its veil is down",
                    VeilManager.ownedBy(p.getUUID()) != null && s.getDamageValue() == 4
                            && !s.isEmpty() && VeilTalismanItem.spent(s),
                    "damage " + s.getDamageValue());
        }));
        step.accept(30, () -> server(p -> {
            ItemStack s = p.getMainHandItem();
            burn(p);
            // Both the held reference and the hand slot must be empty, showing that the stack
            // itself was consumed and not swapped for a new one.
            check("talisman: lifting its last veil burns it away",
                    s.isEmpty() && p.getMainHandItem().isEmpty()
                            && VeilManager.ownedBy(p.getUUID()) == null, p.getMainHandItem());
        }));

        // A spent talisman also burns away when its veil runs out.
        step.accept(30, () -> server(p -> {
            talisman(p, 3);
            burn(p);
            veil = VeilManager.ownedBy(p.getUUID());
            // The veil is aged to its last tick, as was done for the outbreak veil. The next step
            // then expects both the veil and the spent talisman to be gone.
            if (veil != null) veil.age = veil.duration - 1;
        }));
        step.accept(45, () -> server(p -> check("talisman: a spent one burns away once its veil runs out",
                p.getMainHandItem().isEmpty() && VeilManager.veils(p.level()).isEmpty(),
                p.getMainHandItem() + ", veils " + VeilManager.veils(p.level()).size())));

        // Refusals: not under someone else's veil, and not without cursed energy.
        step.accept(2, () -> server(p -> {
            ServerLevel level = p.level();
            // This veil is dropped with a null owner, so ownedBy for the player does not find it.
            // A burn underneath it must leave the veil count, the lifting state and the damage all
            // unchanged.
            veil = VeilManager.drop(level, p.position(), null, 10f, 1200);
            veilCount = VeilManager.veils(level).size();
            ItemStack s = talisman(p, 0);
            burn(p);
            check("talisman: can't raise one under someone else's veil (nor lift theirs)",
                    VeilManager.veils(level).size() == veilCount && !veil.lifting()
                            && s.getDamageValue() == 0, VeilManager.veils(level).size()
                            + " veils, damage " + s.getDamageValue());
            VeilManager.clear(level);
            veil = null;
        }));
        step.accept(2, () -> server(p -> {
            // No cursed energy, no veil.
            unawakened(p);
            ItemStack s = talisman(p, 0);
            burn(p);
            // The unawakened result is captured before heavenly() changes the profile. The same
            // stack s is then burnt again, and its damage must stay 0 for both profiles.
            boolean un = VeilManager.veils(p.level()).isEmpty() && s.getDamageValue() == 0;
            heavenly(p);
            burn(p);
            check("talisman: no cursed energy, no veil (unawakened, Heavenly Restriction)",
                    un && VeilManager.veils(p.level()).isEmpty() && s.getDamageValue() == 0,
                    VeilManager.veils(p.level()).size() + " veils, damage " + s.getDamageValue());

            // In creative no use is spent, and burning it again still lifts the veil.
            plain(p);
            // In creative mode the damage stays 0. The second burn must still find and lift the
            // owned veil.
            p.setGameMode(GameType.CREATIVE);
            burn(p);
            check("talisman: no use spent in creative",
                    VeilManager.ownedBy(p.getUUID()) != null && s.getDamageValue() == 0,
                    "damage " + s.getDamageValue());
            burn(p);
            check("talisman: ...and burning it again still lifts it",
                    VeilManager.ownedBy(p.getUUID()) == null, "");
            p.setGameMode(GameType.SURVIVAL);
        }));

        // ------------------------------------------------------------------ client feedback

        // An old stack of three talismans in hand.
        step.accept(30, () -> server(p -> {
            p.getInventory().clearContent();
            // The count of 3 is forced past the talisman's stack size of 1. The next step expects
            // it to be split into three singles with none lost.
            p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(ModItems.VEIL_TALISMAN.get(), 3));
        }));
        // The stack is split into single talismans, none lost.
        step.accept(25, () -> server(p -> {
            int total = 0;
            // Counts every inventory slot, so talismans moved out of the hand are included in the
            // total.
            for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
                ItemStack s = p.getInventory().getItem(i);
                if (s.is(ModItems.VEIL_TALISMAN.get())) total += s.getCount();
            }
            check("talisman: an old stack is split into single talismans",
                    p.getMainHandItem().getCount() == 1 && total == 3,
                    p.getMainHandItem().getCount() + " in hand, " + total + " in all");
            p.getInventory().clearContent();
            talisman(p, 0);
        }));
        // Burn it from the client.
        step.accept(5, () -> {
            Minecraft mc = Minecraft.getInstance();
            // This goes through the client's game mode, so the burn takes the client-to-server
            // path instead of calling use() directly.
            mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        });
        step.accept(45, () -> server(p ->
                check("talisman (client): the veil drops", VeilManager.ownedBy(p.getUUID()) != null, "")));
        step.accept(2, () -> shot.accept("r10_veils_talisman_bar"));
        // Burning it again from the client lifts the veil, with one use spent in all.
        step.accept(30, () -> {
            Minecraft mc = Minecraft.getInstance();
            mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
        });
        // The player is in survival here, so the first burn cost one use and the lift cost none,
        // leaving damage 1.
        step.accept(2, () -> server(p -> check("talisman (client): burnt again, the veil lifts and one use is gone",
                VeilManager.containing(p.level(), p.position()) == null
                        && p.getMainHandItem().getDamageValue() == 1,
                VeilManager.veils(p.level()).size() + " veils, damage "
                        + p.getMainHandItem().getDamageValue())));

        step.accept(5, () -> server(p -> {
            VeilManager.clear(p.level());
            p.getInventory().clearContent();
            SorcererData d = SorcererManager.data(p);
            // Writes the saved profile back and syncs it, after veils and items have been cleared.
            // The logged pass and fail counts are the battery's result.
            d.setAwakened(savedAwakened);
            d.setHeavenly(savedHeavenly);
            d.setTechniques(SAVED);
            SorcererManager.sync(p);
            JJK.LOGGER.info("[R10] veils DONE pass={} fail={}", pass, fail);
        }));
    }
}
