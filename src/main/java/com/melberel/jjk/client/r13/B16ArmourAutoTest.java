/*
 * Runs a scripted self-test of the armour items, the stealth mask and the player skin layers, by
 * queueing steps through the callbacks handed to plan. Server steps go through server(), which
 * passes the wrapped step to R5AutoTest.server and records any exception as a failed check. Client
 * steps go through client(), which does the same on the calling thread. Every outcome passes
 * through check, which bumps the static pass or fail counter and logs a line, and the final step
 * logs both totals. The first server step sets base, which stand and the later teleports read, so
 * the steps must run in the order queued.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.Config;
import com.melberel.jjk.JJK;
import com.melberel.jjk.armor.JJKArmor;
import com.melberel.jjk.armor.JJKArmorItem;
import com.melberel.jjk.armor.MaskedIdentity;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;

import java.util.Arrays;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Rotations;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;

/**
 * Self-test: the armour / player-skin pass — the SERVER half
 * (every new piece registered, the stealth mask scrambling the name and hiding the skin)
 * and the CLIENT half (the skin layer rules per worn piece, and screenshots of every look
 * from several views, worn by the player and by armour stands).
 */
public final class B16ArmourAutoTest {

    /**
     * Running totals of passed and failed checks. Only check changes them, and the last step of
     * plan reports them.
     */
    static int pass;
    static int fail;
    /**
     * The lab origin, assigned in the first server step of plan. Until that step runs it is null,
     * so stand and every teleport that offsets from it must come later.
     */
    static BlockPos base;

    /**
     * The four armour slots that dress and the lab setup clear. The hand slots are never touched.
     */
    static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * Wraps a server step so that an Exception thrown by it is logged and counted as a failed
     * "step ran" check instead of escaping. Errors are not caught and still propagate.
     */
    static void server(final Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try {
                r.accept(p);
            } catch (final Exception e) {
                JJK.LOGGER.error("[R13] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Runs the step right away on the calling thread and records failures the same way server
     * does.
     */
    static void client(final Runnable r) {
        try {
            r.run();
        } catch (final Exception e) {
            JJK.LOGGER.error("[R13] client step failed", e);
            check("client step ran", false, e.toString());
        }
    }

    /**
     * The detail object only goes into the log line. It never affects the result.
     */
    static void check(final String what, final boolean ok, final Object detail) {
        if (ok) {
            pass++;
        } else {
            fail++;
        }
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * A null id gives the empty stack. Any other id is namespaced through JJK.id and looked up in
     * the item registry.
     */
    static ItemStack stack(final String id) {
        return id == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.getValue(JJK.id(id)));
    }

    /**
     * Clears all four armour slots before placing anything, so each call produces exactly the
     * listed look rather than adding to the previous one, and calling it with no ids strips the
     * entity bare. Each piece goes into the slot named by its EQUIPPABLE component, or into HEAD
     * when it has none. When two ids share a slot, the later one wins.
     */
    static void dress(final LivingEntity e, final String... ids) {
        for (final EquipmentSlot s : SLOTS) {
            e.setItemSlot(s, ItemStack.EMPTY);
        }
        for (final String id : ids) {
            final ItemStack st = stack(id);
            final Equippable eq = st.get(DataComponents.EQUIPPABLE);
            e.setItemSlot(eq == null ? EquipmentSlot.HEAD : eq.slot(), st);
        }
    }

    /**
     * Sets both the current and the previous rotation fields for view, head and body. This way the
     * interpolated render angle between ticks is already the target, instead of sweeping from the
     * old heading in the next screenshot.
     */
    static void look(final float yaw, final float pitch) {
        final LocalPlayer p = Minecraft.getInstance().player;
        p.setYRot(yaw);
        p.setXRot(pitch);
        p.yRotO = yaw;
        p.xRotO = pitch;
        p.setYHeadRot(yaw);
        p.yHeadRotO = yaw;
        p.setYBodyRot(yaw);
        p.yBodyRotO = yaw;
    }

    /**
     * Key states stay held until the next call. That is why each look's sequence ends with
     * keys(false, false, false).
     */
    static void keys(final boolean fwd, final boolean sneak, final boolean sprint) {
        final Options o = Minecraft.getInstance().options;
        o.keyUp.setDown(fwd);
        o.keyShift.setDown(sneak);
        o.keySprint.setDown(sprint);
    }

    /**
     * Builds a fresh render state for the local player at partial tick 0, so the checks read the
     * same layer flags and skin the renderer would use. The cast expects the player's renderer to
     * produce an AvatarRenderState.
     */
    static AvatarRenderState state() {
        final Minecraft mc = Minecraft.getInstance();
        final EntityRenderer<? super LocalPlayer, ?> r = mc.getEntityRenderDispatcher()
                .getRenderer(mc.player);
        return (AvatarRenderState) r.createRenderState(mc.player, 0f);
    }

    /**
     * Builds the detail string for the layer checks, reporting each layer flag and the body skin
     * texture id.
     */
    static String flags(final AvatarRenderState s) {
        return "hat %s jacket %s sleeves %s/%s pants %s/%s skin %s".formatted(
                s.showHat, s.showJacket, s.showLeftSleeve, s.showRightSleeve,
                s.showLeftPants, s.showRightPants, s.skin.body().id());
    }

    /**
     * Places the stand at base offset by (dx, dz), centred on the block and one block up, and
     * returns silently if creation gives null. It is dressed before addFreshEntity, so it enters
     * the world already wearing the look.
     */
    static void stand(final ServerPlayer p, final double dx, final double dz,
                      final float yaw, final boolean stride, final String... look) {
        final ArmorStand s = EntityTypes.ARMOR_STAND.create(p.level(), EntitySpawnReason.COMMAND);
        if (s == null) {
            return;
        }
        s.snapTo(base.getX() + 0.5 + dx, base.getY() + 1, base.getZ() + 0.5 + dz, yaw, 0f);
        s.setYHeadRot(yaw);
        s.setYBodyRot(yaw);
        s.setShowArms(true);
        s.setNoBasePlate(true);
        // The stride pose swings the legs to -35 and 35 degrees and the arms to 28 and -28, with
        // the head tilted and turned.
        if (stride) {
            s.setHeadPose(new Rotations(-10f, 25f, 0f));
            s.setLeftLegPose(new Rotations(-35f, 0f, 0f));
            s.setRightLegPose(new Rotations(35f, 0f, 0f));
            s.setLeftArmPose(new Rotations(28f, 0f, 0f));
            s.setRightArmPose(new Rotations(-28f, 0f, 0f));
        }
        // With gravity off, the stand stays at base height plus one instead of dropping.
        s.setNoGravity(true);
        dress(s, look);
        p.level().addFreshEntity(s);
    }

    // ---------- the server-side part of the proof ----------

    static void items(final ServerPlayer p) {
        // §17.3/17.4 — every new piece must be registered.
        for (final String id : new String[]{
                "ushanka", "purple_uniform_jacket", "purple_uniform_trousers",
                "high_neck_jacket", "shadow_hood", "curse_user_cloak"}) {
            // Registration is checked by the string key in JJKArmor.ITEMS, not through the game
            // registry.
            check("17.3/17.4 piece registered: " + id, JJKArmor.ITEMS.containsKey(id), id);
        }
        // The chest pieces drawing on the head must be flagged HOOD.
        for (final String id : new String[]{
                "curse_user_cloak", "purple_uniform_jacket", "high_neck_jacket"}) {
            // The pattern match fails the check both for an item that is not a JJKArmorItem and
            // for one whose extra is not HOOD.
            check("chest piece drawing on the head (hood up / high collar): " + id,
                    stack(id).getItem() instanceof JJKArmorItem armor
                            && armor.extra() == JJKArmorItem.Extra.HOOD, id);
        }
        // The old inumaki_collar id stays loadable — it is the high_neck_jacket now.
        check("the old inumaki_collar id now loads as the High-Neck Zip Jacket",
                BuiltInRegistries.ITEM.getValue(JJK.id("inumaki_collar"))
                        == BuiltInRegistries.ITEM.getValue(JJK.id("high_neck_jacket")),
                BuiltInRegistries.ITEM.getKey(
                        BuiltInRegistries.ITEM.getValue(JJK.id("inumaki_collar"))));
    }

    static void masked(final ServerPlayer p) {
        // The real profile name is read before dressing, so the masked display name and death
        // message can be searched for it.
        final String real = p.getGameProfile().name();
        // §17.3 — the mask hides the name, the death message and the skin.
        dress(p, "shadow_hood", "curse_user_cloak");
        final Component name = p.getDisplayName();
        check("17.3 stealth mask: the display name (and the faction emblem in it) is scrambled",
                !name.getString().contains(real)
                        && name.getStyle().isObfuscated() && name.getSiblings().isEmpty(),
                name.getString());
        final Component death = p.damageSources().generic().getLocalizedDeathMessage(p);
        check("17.3 stealth mask: the death message never shows the name",
                !death.getString().contains(real), death.getString());
        check("17.3 stealth mask hides the skin", MaskedIdentity.hidesSkin(p), "");
        // The host switch turns it off.
        Config.MASKS_HIDE_IDENTITY.set(false);
        check("17.3 host switch masksHideIdentity off: the name and skin show",
                p.getDisplayName().getString().contains(real) && !MaskedIdentity.hidesSkin(p),
                p.getDisplayName().getString());
        // Restores the switch so later steps, including the client stealth-skin render check, run
        // with masking on.
        Config.MASKS_HIDE_IDENTITY.set(true);
        // The fox mask no longer hides anything (§20.18).
        dress(p, "fox_mask");
        // Both masked and hidesSkin must be false.
        check("20.18 the fox mask no longer hides the name",
                !MaskedIdentity.masked(p) && !MaskedIdentity.hidesSkin(p), "");
    }

    // ---------- the client-side poses ----------

    static void layers() {
        final LocalPlayer p = Minecraft.getInstance().player;
        // Expects every layer shown, because the step just before stripped the armour that masked
        // left on the player. Only the left sleeve and left pants are tested.
        AvatarRenderState s = state();
        check("17.1 nothing worn: every skin layer shows",
                s.showHat && s.showJacket && s.showLeftSleeve && s.showLeftPants, flags(s));
    }

    /**
     * Queues the whole test in order. Each step is a number paired with a runnable, and shot
     * receives a file tag. standYaw 180 is the base heading that the camera yaws in the look ring
     * are offset from.
     */
    public static void plan(final BiConsumer<Integer, Runnable> step,
                            final Consumer<String> command, final Consumer<String> shot) {
        final float standYaw = 180f;
        // An empty first step, paired only with its number.
        step.accept(100, () -> {
        });

        // ---- a clear lab: a floor, locked time/weather ----
        step.accept(15, () -> server(p -> {
            // The origin is four blocks above the reset position when one is set, otherwise above
            // the player. R5AutoTest.base gets the same value before R5AutoTest.floor runs.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            R5AutoTest.base = base;
            R5AutoTest.floor(p);
            p.setGameMode(GameType.SURVIVAL);
            p.removeAllEffects();
            R5AutoTest.run(p, "time set noon");
            R5AutoTest.run(p, "weather clear");
            R5AutoTest.run(p, "gamerule doDaylightCycle false");
            for (final EquipmentSlot s : SLOTS) {
                p.setItemSlot(s, ItemStack.EMPTY);
            }
            // Puts the player on the block centre one above base, at yaw 0 and pitch 8, with no
            // relative flags.
            p.teleportTo(p.level(), base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5,
                    Set.of(), 0f, 8f, true);
        }));
        step.accept(2, () -> server(B16ArmourAutoTest::items));
        step.accept(5, () -> server(B16ArmourAutoTest::masked));
        // Calling dress with no ids strips the pieces masked put on, leaving the player bare for
        // the layers check.
        step.accept(5, () -> server(p -> dress(p)));
        step.accept(3, () -> client(B16ArmourAutoTest::layers));

        // ---- 17.1 the skin layers follow the worn pieces ----
        // The coat hides the jacket AND sleeves; the trousers hide the pants.
        step.accept(5, () -> server(p -> dress(p, "jujutsu_high_jacket", "suit_trousers")));
        // Each client check runs in its own step after the dressing step has run on the server.
        step.accept(3, () -> client(() -> {
            final AvatarRenderState s = state();
            check("17.1 a coat + trousers hide the jacket, sleeve and trouser layers; the hair (hat) stays",
                    !s.showJacket && !s.showLeftSleeve && !s.showRightSleeve
                            && !s.showLeftPants && !s.showRightPants && s.showHat, flags(s));
        }));
        // A wig hides the hat layer; the body layers stay.
        step.accept(5, () -> server(p -> dress(p, "black_wig")));
        step.accept(3, () -> client(() -> {
            final AvatarRenderState s = state();
            check("17.1 a wig hides the hat layer; the body layers stay",
                    !s.showHat && s.showJacket && s.showLeftPants, flags(s));
        }));
        // Glasses don't cover the hairline; a short jacket doesn't touch the legs.
        step.accept(5, () -> server(p -> dress(p, "round_sunglasses", "track_jacket")));
        step.accept(3, () -> client(() -> {
            final AvatarRenderState s = state();
            check("17.1 glasses keep the hat layer (the skin's hair); a short jacket keeps the trouser layers",
                    s.showHat && !s.showJacket && s.showLeftPants, flags(s));
        }));
        // The ushanka hides the hat layer.
        step.accept(5, () -> server(p -> dress(p, "ushanka")));
        // state() is built twice here: once for the test and once for the detail string.
        step.accept(3, () -> client(() -> check("17.1 the ushanka hides the hat layer",
                !state().showHat, flags(state()))));
        // The hood UP hides the hat layer.
        step.accept(5, () -> server(p -> dress(p, "curse_user_cloak")));
        step.accept(3, () -> client(() -> check(
                "17.1 the hoodie's hood (up) hides the hat layer",
                !state().showHat, flags(state()))));
        // 17.3 — the stealth mask: blank skin, no layers, no cape.
        step.accept(5, () -> server(p -> dress(p, "shadow_hood", "curse_user_cloak")));
        step.accept(3, () -> client(() -> {
            final AvatarRenderState s = state();
            // The skin is matched by its texture path, entity/stealth_skin, and the cape must also
            // be hidden.
            check("17.3 stealth mask: drawn with the blank stealth skin, no layers, no cape",
                    s.skin.body().id().getPath().equals("entity/stealth_skin")
                            && !s.showHat && !s.showJacket && !s.showLeftPants && !s.showCape,
                    flags(s));
        }));

        // ---- the look ring: every rig from several views, named files ----
        final String[][] looks = {
                {"stealth", "shadow_hood", "curse_user_cloak", "jujutsu_high_trousers", "sneakers"},
                {"stealth_hoodie_only", "curse_user_cloak", "jujutsu_high_trousers", "sneakers"},
                {"purple", "sorcerer_blindfold", "purple_uniform_jacket", "purple_uniform_trousers", "jujutsu_high_shoes"},
                {"highneck", "high_neck_jacket", "jujutsu_high_trousers", "jujutsu_high_shoes"},
                {"ushanka", "ushanka", "fur_coat", "baggy_trousers", "combat_boots"},
                {"suit", "tinted_goggles", "suit_jacket", "suit_trousers", "leather_loafers"},
                {"blacksuit", "round_sunglasses", "black_suit_jacket", "black_suit_trousers", "leather_loafers"},
                {"track", "cursed_glasses", "track_jacket", "jujutsu_high_trousers", "sneakers"},
                {"wig", "green_wig", "high_neck_jacket", "uniform_skirt", "combat_boots"},
        };
        // For each row, the first entry is the file tag and the rest are item ids. For example,
        // "stealth" gives tag r13_b16_armour_stealth and four pieces, and each look yields six
        // shots.
        for (final String[] l : looks) {
            final String tag = "r13_b16_armour_" + l[0];
            final String[] ids = Arrays.copyOfRange(l, 1, l.length);
            // The teleport comes first in each look because the walk and sprint steps of the
            // previous look moved the player off the centre.
            step.accept(10, () -> server(p -> {
                p.teleportTo(p.level(), base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5,
                        Set.of(), 0f, 8f, true);
                dress(p, ids);
            }));
            step.accept(12, () -> {
                Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_FRONT);
                // A front camera with yaw 150 shows the body at an angle rather than straight on.
                look(standYaw - 30f, 8f);
            });
            step.accept(5, () -> shot.accept(tag + "_front"));
            // A second front shot, a moment later.
            step.accept(20, () -> shot.accept(tag + "_front_b"));
            step.accept(8, () -> {
                Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK);
                // A back view at yaw 200, with pitch 12.
                look(standYaw + 20f, 12f);
            });
            step.accept(5, () -> shot.accept(tag + "_back"));
            step.accept(8, () -> keys(false, true, false));
            step.accept(5, () -> shot.accept(tag + "_sneak"));
            // Releases sneak and turns to yaw 250 before pressing forward, so the walk is seen
            // from the side.
            step.accept(2, () -> {
                keys(false, false, false);
                Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_FRONT);
                look(standYaw + 70f, 5f);
                keys(true, false, false);
            });
            step.accept(9, () -> shot.accept(tag + "_walk"));
            // Forward stays held and sprint is added.
            step.accept(2, () -> keys(true, false, true));
            step.accept(8, () -> shot.accept(tag + "_sprint"));
            // Releases every key so the next look starts standing still.
            step.accept(5, () -> keys(false, false, false));
        }

        // First person, looking down at the torso:
        step.accept(5, () -> {
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
            // Yaw 0 with pitch 40 tilts the first-person view down toward the torso.
            look(standYaw - 180f, 40f);  // watching the torso
        });
        step.accept(10, () -> shot.accept("r13_b16_armour_first_person"));

        // ---- two rows of armour stands wearing every look ----
        step.accept(5, () -> server(p -> {
            // The player is stripped so that only the stands wear the looks in these shots.
            dress(p);
            for (int i = 0; i < looks.length; i++) {
                final String[] ids = Arrays.copyOfRange(looks[i], 1, looks[i].length);
                // i runs from 0 to 8, so dx goes from -4.6 to 4.6 in steps of 1.15, spreading the
                // nine stands symmetrically across base.
                final double dx = -4.6 + i * 1.15;
                stand(p, dx, 4.6, 180f, false, ids); // front row, facing the camera
                stand(p, dx, 7.4, 180f, true, ids);  // back row, mid-stride
            }
            // Returns to the centre. The rows sit at z plus 4.6 and plus 7.4, and yaw 0 faces +z
            // toward them.
            p.teleportTo(p.level(), base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5,
                    Set.of(), 0f, 8f, true);
        }));
        step.accept(15, () -> {
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
            look(0f, 10f);
        });
        step.accept(5, () -> shot.accept("r13_b16_armour_stands_front"));
        // From the side.
        step.accept(10, () -> server(p -> p.teleportTo(p.level(), base.getX() + 8.5,
                base.getY() + 2, base.getZ() + 6.5, Set.of(), 125f, 12f, true)));
        // Repeats the teleport's rotation on the client so the shot uses the same view.
        step.accept(10, () -> look(125f, 12f));
        step.accept(5, () -> shot.accept("r13_b16_armour_stands_side"));
        // And from behind.
        step.accept(10, () -> server(p -> p.teleportTo(p.level(), base.getX() + 0.5,
                base.getY() + 1, base.getZ() + 11.5, Set.of(), 180f, 10f, true)));
        step.accept(10, () -> look(180f, 10f));
        step.accept(5, () -> shot.accept("r13_b16_armour_stands_back"));
        step.accept(10, () -> server(p -> {
            // Removes every armour stand within 60 blocks of the player and strips the player.
            R5AutoTest.run(p, "kill @e[type=minecraft:armor_stand,distance=..60]");
            dress(p);
        }));

        // Logs the totals, which cover every check made since the counters were last at zero.
        step.accept(5, () -> JJK.LOGGER.info("[R13] b16_armour DONE pass={} fail={}", pass, fail));
    }

    /**
     * Holds only static members, so no instances are made.
     */
    private B16ArmourAutoTest() {
    }
}
