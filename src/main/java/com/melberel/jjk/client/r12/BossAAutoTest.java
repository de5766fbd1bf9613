/*
 * Runs a scripted visual and behaviour check of boss content. plan registers steps in order, each
 * with a count handed to the step consumer. The steps clear a grass arena, spawn Mahoraga, the
 * Nue, the rainbow dragon and Jogo, move the player to fixed camera spots and ask for screenshots.
 * Server work goes through server(), and client checks look entities up in the client level by ids
 * kept in static fields. Those fields, base and the counters carry data between steps, so the
 * steps only work in the order they are registered.
 */
package com.melberel.jjk.client.r12;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.shikigami.Shikigami;
import com.melberel.jjk.entity.shikigami.ShikigamiKind;
import com.melberel.jjk.item.BossEyeItem;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.technique.tenshadows.NueFlight;
import com.melberel.jjk.technique.tenshadows.TenShadowsTechnique;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Verification:
 *  - the shipped mahoraga and nue model and animation files, and every boss eye's icon;
 *  - mahoraga's hitbox, its adapt animation and the size it takes when it grows;
 *  - the nue's render scale and where it carries its rider;
 *  - the rainbow dragon's scale;
 *  - jogo's eye dropping on death, and dropped eyes surviving hazards and never despawning.
 */
public final class BossAAutoTest {

    /**
     * Anchor for every position in the script, set by the first step; each later step offsets from
     * it and would throw if it ran before that step.
     */
    static BlockPos base;
    /**
     * Never reset in this class, so calling plan twice in one session adds the second run's
     * results to the first.
     */
    static int pass, fail;
    /**
     * Stay -1 until the spawn steps store real ids; client() is then expected to find nothing and
     * mainAnim reports "?".
     */
    static int mahoId = -1, nueId = -1;
    /**
     * Ids of the hazard eyes in the order dagon, sukuna, gaki_o; the survival check pairs each
     * index with names[i], so the two orders must match.
     */
    static final List<Integer> eyes = new ArrayList<>();

    /**
     * Prefix shared by every screenshot name taken here.
     */
    static final String K = "r12_b1_bossA_";

    /**
     * Catches any exception from the step body, logs it, and records it as one failed check with
     * the exception text, so it does not propagate out of the step.
     */
    static void server(Consumer<ServerPlayer> r) {
        R5AutoTest.server(p -> {
            try {
                r.accept(p);
            } catch (Exception e) {
                JJK.LOGGER.error("[R12] step failed", e);
                check("step ran", false, e.toString());
            }
        });
    }

    /**
     * Each call bumps exactly one of the two counters and logs one PASS or FAIL line.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++;
        else fail++;
        JJK.LOGGER.info("[R12] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    static void run(ServerPlayer p, String cmd) {
        R5AutoTest.run(p, cmd);
    }

    /** A grass floor with clear air above it, and nothing of the previous scene. */
    static void stage(ServerPlayer p) {
        // The floor spans x-24..x+24, which is 49 blocks per side. The 24 layers above it are set
        // to air, and the kill removes non-player entities within 80 blocks, which covers the
        // whole arena.
        int x = base.getX(), y = base.getY(), z = base.getZ();
        run(p, String.format("fill %d %d %d %d %d %d minecraft:grass_block",
                x - 24, y, z - 24, x + 24, y, z + 24));
        run(p, String.format("fill %d %d %d %d %d %d minecraft:air",
                x - 24, y + 1, z - 24, x + 24, y + 24, z + 24));
        run(p, "kill @e[type=!player,distance=..80]");
    }

    /**
     * Flying is switched on before the teleport so the player hangs at the camera spot instead of
     * falling. Offsets are measured from the block centre one above base; for example dz 9 with
     * yaw 180 puts the camera nine blocks south, looking north at the spawn point.
     */
    static void stand(ServerPlayer p, double dx, double dy, double dz, float yaw, float pitch) {
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        p.connection.teleport(base.getX() + 0.5 + dx, base.getY() + 1 + dy, base.getZ() + 0.5 + dz, yaw, pitch);
    }

    /**
     * Reads the client's copy of the entity, which lags the server by the sync delay; returns null
     * when there is no level or the id is not a Shikigami.
     */
    static Shikigami client(int id) {
        var level = Minecraft.getInstance().level;
        return level != null && level.getEntity(id) instanceof Shikigami s ? s : null;
    }

    /** The raw animation the "main" controller plays; "?" without an entity. */
    @SuppressWarnings("unchecked")
    static String mainAnim(Shikigami s) {
        // "?" means no entity, while "" means no controller or nothing playing; every contains()
        // check fails in both cases.
        if (s == null) return "?";
        var c = (AnimationController<GeoAnimatable>) s.getAnimatableInstanceCache()
                .getManagerForId(s.getId()).getAnimationControllers().get("main");
        return c == null || c.getCurrentRawAnimation() == null ? "" : c.getCurrentRawAnimation().toString();
    }

    /** Whether the resource exists and, when a needle is given, contains it. */
    static boolean resource(String path, String needle) {
        try {
            // On a hit the whole file is read as UTF-8 and searched for the needle as plain text.
            // Quoted needles such as "\"special\"" therefore match a JSON key or string and not
            // part of a longer name. Any exception makes the result false.
            var res = Minecraft.getInstance().getResourceManager().getResource(JJK.id(path));
            if (res.isEmpty()) return false;
            if (needle == null) return true;
            return new String(res.get().open().readAllBytes(),
                    StandardCharsets.UTF_8).contains(needle);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Turns off AI and sets body and head yaw to 0, so the fixed camera spots always see the same
     * side; returns its argument so it can wrap a spawn call.
     */
    static Shikigami still(Shikigami s) {
        s.setNoAi(true);
        s.snapTo(s.getX(), s.getY(), s.getZ(), 0, 0);
        s.setYHeadRot(0);
        s.yBodyRot = 0;
        return s;
    }

    public static void plan(BiConsumer<Integer, Runnable> step,
                            Consumer<String> command, Consumer<String> shot) {

        // ---- stage the scene ----
        step.accept(20, () -> server(p -> {
            // Starts from the dev reset position when there is one, otherwise from the player, and
            // lifts it two blocks.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(2);
            stage(p);
            p.setGameMode(GameType.CREATIVE);
            run(p, "time set noon");
            run(p, "weather clear");
            run(p, "gamerule doDaylightCycle false");
        }));
        // First person keeps the player's own body out of the screenshots taken from the camera
        // spots.
        step.accept(5, () -> Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON));

        // ---- the files themselves ----
        step.accept(5, () -> {
            check("mahoraga model ships the head-tail",
                    resource("geckolib/models/entity/mahoraga.geo.json", "head_tail2"), "");
            check("mahoraga anims ship special",
                    resource("geckolib/animations/entity/mahoraga.animation.json", "\"special\""), "");
            check("nue carry clip ships",
                    resource("geckolib/animations/entity/nue.animation.json", "\"carry\""), "");
            // Each of these nine eyes passes only if both its texture and its item definition
            // resolve.
            for (String id : new String[]{"jogo_eye", "hanami_eye", "mahito_eye", "dagon_eye", "sukuna_eye",
                    "rush_hour_eye", "onamazu_eye", "yamata_no_orochi_eye", "gaki_o_eye"}) {
                check("icon " + id,
                        resource("textures/item/" + id + ".png", null)
                                && resource("items/" + id + ".json", null), "");
            }
        });

        // ==============================================================================
        //  Mahoraga — front, back, three-quarter and face
        // ==============================================================================
        step.accept(10, () -> server(p -> {
            // Spawned on the block centre one above the floor; the hitbox must match 1.68 by 4.32
            // within 0.001.
            var maho = still(TenShadowsTechnique.spawnWildMahoraga(p.level(),
                    new Vec3(base.getX() + 0.5, base.getY() + 1, base.getZ() + 0.5)));
            mahoId = maho.getId();
            check("mahoraga hitbox 1.68 x 4.32",
                    Math.abs(maho.getBbWidth() - 1.68f) < 0.001 && Math.abs(maho.getBbHeight() - 4.32f) < 0.001,
                    maho.getBbWidth() + " x " + maho.getBbHeight());
            stand(p, 0, 1.5, 9, 180, -8);
        }));
        // The longer wait gives the client time to receive the entity before its animation state
        // is read.
        step.accept(30, () -> check("mahoraga plays idle",
                mainAnim(client(mahoId)).contains("idle"), mainAnim(client(mahoId))));
        step.accept(5, () -> shot.accept(K + "maho_front"));
        step.accept(15, () -> server(p -> stand(p, 0, 1.5, -9, 0, -8)));
        step.accept(5, () -> shot.accept(K + "maho_back"));
        step.accept(15, () -> server(p -> stand(p, 6.5, 2.5, 6.5, 135, -5)));
        step.accept(5, () -> shot.accept(K + "maho_34"));
        // 3.7 up and 3.4 out with a slight downward pitch, framing the head at close range.
        step.accept(15, () -> server(p -> stand(p, 0, 3.7, 3.4, 180, 2)));
        step.accept(5, () -> shot.accept(K + "maho_face"));

        // ---- adaptation ----
        // Three magic hits make it adapt: the action controller plays the adapt clip and it grows.
        step.accept(10, () -> server(p -> stand(p, 0, 1.5, 9.5, 180, -10)));
        // Registers three separate steps, each dealing 2.0 magic damage, to give the adaptation
        // its three hits.
        for (int i = 0; i < 3; i++) step.accept(14, () -> server(p -> {
            if (p.level().getEntity(mahoId) instanceof Shikigami s) {
                s.hurtServer(p.level(), p.level().damageSources().magic(), 2.0f);
            }
        }));
        // Reads the "action" controller rather than "main", because the adapt clip plays there.
        step.accept(8, () -> {
            var maho = client(mahoId);
            var ctl = maho == null ? null : (AnimationController<GeoAnimatable>)
                    maho.getAnimatableInstanceCache().getManagerForId(maho.getId())
                            .getAnimationControllers().get("action");
            String anim = ctl == null || ctl.getCurrentRawAnimation() == null
                    ? "" : ctl.getCurrentRawAnimation().toString();
            check("adapting mahoraga plays adapt", anim.contains("adapt"), anim);
        });
        // Taken only 2 after the check so the adapt clip is still on screen.
        step.accept(2, () -> shot.accept(K + "maho_adapt"));
        step.accept(10, () -> server(p -> {
            if (p.level().getEntity(mahoId) instanceof Shikigami s) {
                double sc = s.getAttributeValue(Attributes.SCALE);
                // Expected scale is exactly 1.08. The height must then be 4.32 × 1.08 = 4.6656,
                // within 0.01.
                check("mahoraga grew 8% on the turn", Math.abs(sc - 1.08) < 0.001, "scale=" + sc);
                check("hitbox grew with it", Math.abs(s.getBbHeight() - 4.32f * 1.08f) < 0.01,
                        s.getBbWidth() + " x " + s.getBbHeight());
            } else check("mahoraga still there", false, "");
        }));
        // Repeats the height check on the client to confirm the grown size reached it, not just
        // the server.
        step.accept(10, () -> {
            var maho = client(mahoId);
            check("client sees the bigger hitbox",
                    maho != null && Math.abs(maho.getBbHeight() - 4.32f * 1.08f) < 0.01,
                    maho == null ? "?" : maho.getBbHeight());
        });
        step.accept(5, () -> shot.accept(K + "maho_grown"));

        // ==============================================================================
        //  Nue
        // ==============================================================================
        step.accept(40, () -> {
            // Clears Mahoraga before the Nue scene.
            server(p -> run(p, "kill @e[type=!player,distance=..80]"));
        });
        step.accept(10, () -> server(p -> {
            // Placed two blocks above standing height with gravity off, so it hovers in frame for
            // the still shots.
            var nue = still(Shikigami.summon(ShikigamiKind.NUE, p,
                    new Vec3(base.getX() + 0.5, base.getY() + 3, base.getZ() + 0.5), 1200, null));
            nue.setNoGravity(true);
            nueId = nue.getId();
            // Exact float comparison holds because both sides are the same 1.3f literal value.
            check("nue drawn 1.3x", ShikigamiKind.NUE.renderScale() == 1.3f, ShikigamiKind.NUE.renderScale());
            stand(p, 0, 2.2, 8.5, 180, -4);
        }));
        step.accept(25, () -> shot.accept(K + "nue_front"));
        step.accept(10, () -> server(p -> stand(p, 0, 2.2, -8.5, 0, -4)));
        step.accept(5, () -> shot.accept(K + "nue_back"));
        step.accept(10, () -> server(p -> stand(p, 0, 3.6, 3.0, 180, 4)));
        step.accept(5, () -> shot.accept(K + "nue_face"));
        step.accept(10, () -> server(p -> {
            // Removes the display Nue and lifts the player four blocks so the called mount has
            // room.
            run(p, "kill @e[type=!player,distance=..80]");
            stand(p, 0, 4.0, 0, 0, 0);
        }));
        // call the nue as a flight mount
        step.accept(10, () -> server(p -> nueId = NueFlight.call(p).getId()));
        step.accept(20, () -> server(p -> {
            boolean riding = p.getVehicle() instanceof Shikigami s && s.isCarrier();
            // dy is the Nue's height minus the rider's, so a positive value means the rider hangs
            // below. When not riding it is NaN, and any comparison with NaN is false.
            double dy = riding ? p.getVehicle().getY() - p.getY() : Double.NaN;
            // the carry offset shifts with the nue's render scale
            double want = 1.69 - (ShikigamiKind.NUE.renderScale() - 1.0f) * 3.0f / 16.0;
            check("rider hangs at the scaled talons",
                    riding && Math.abs(dy - want) < 0.03, "dy=" + dy + " want " + want);
        }));
        // Front third person puts both the player and the carrying Nue in the carry screenshot.
        step.accept(5, () -> Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_FRONT));
        step.accept(25, () -> check("carried nue plays carry",
                mainAnim(client(nueId)).contains("carry"), mainAnim(client(nueId))));
        step.accept(5, () -> shot.accept(K + "nue_carry"));
        step.accept(5, () -> Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON));

        // ==============================================================================
        //  Rainbow dragon
        // ==============================================================================
        step.accept(10, () -> server(p -> {
            // Dismounts first so the kill below does not leave the player attached to a dead
            // mount.
            p.stopRiding();
            run(p, "kill @e[type=!player,distance=..80]");
            // Faced to yaw 90 on body and head so the camera to the south sees its side.
            var d = ModEntities.spirit(SpiritKind.RAINBOW_DRAGON).create(p.level(), EntitySpawnReason.COMMAND);
            d.snapTo(base.getX() + 0.5, base.getY() + 4, base.getZ() + 0.5, 90, 0);
            d.yBodyRot = 90;
            d.setYHeadRot(90);
            d.setNoAi(true);
            d.setNoGravity(true);
            p.level().addFreshEntity(d);
            // Twenty-two blocks back so the tripled body fits in frame.
            stand(p, 0, 5.0, 22.0, 180, -4);
        }));
        step.accept(5, () -> server(p -> {
            // Takes the first CursedSpirit within 40 blocks; after the kill the dragon should be
            // the only one.
            var d = p.level().getEntitiesOfClass(CursedSpirit.class, p.getBoundingBox().inflate(40))
                    .stream().findFirst().orElse(null);
            if (d == null) {
                check("rainbow dragon spawned", false, "");
                return;
            }
            // Scale 3 with width 3.9 matches a base width of 1.3 multiplied by the scale.
            check("rainbow dragon 3x", Math.abs(d.getAttributeValue(
                            Attributes.SCALE) - 3.0) < 0.001
                    && Math.abs(d.getBbWidth() - 3.9f) < 0.01,
                    "scale=" + d.getAttributeValue(Attributes.SCALE)
                            + " bb=" + d.getBbWidth() + " x " + d.getBbHeight());
        }));
        step.accept(25, () -> shot.accept(K + "dragon_side"));
        step.accept(10, () -> server(p -> stand(p, 16, 9.0, 12.0, 128, 16)));
        step.accept(5, () -> shot.accept(K + "dragon_34"));

        // ==============================================================================
        //  Eyes — jogo's drop, and eyes left in hazards
        // ==============================================================================
        step.accept(10, () -> server(p -> {
            run(p, "kill @e[type=!player,distance=..80]");
            var lvl = p.level();
            // Killed right after spawning; its drop is looked for in a later step, giving the drop
            // time to appear.
            var j = ModEntities.spirit(SpiritKind.JOGO).create(lvl, EntitySpawnReason.COMMAND);
            j.snapTo(base.getX() + 6.5, base.getY() + 1, base.getZ() + 0.5, 0, 0);
            lvl.addFreshEntity(j);
            j.kill(lvl);

            // hazards: lava, and a cactus on sand
            int x = base.getX(), y = base.getY(), z = base.getZ();
            // The lava replaces the floor block at x-4. The cactus stands at x-6 on sand that
            // replaces the floor under it.
            run(p, String.format("setblock %d %d %d minecraft:lava", x - 4, y, z));
            run(p, String.format("setblock %d %d %d minecraft:cactus", x - 6, y + 1, z));
            run(p, String.format("setblock %d %d %d minecraft:sand", x - 6, y, z));

            // one eye per hazard
            eyes.clear();
            // Dagon's eye starts over the centre of the lava column and Sukuna's over the cactus
            // top at y+2. Gaki_o's eye sits half a block from where the tnt is summoned.
            Object[][] drops = {
                    {"dagon_eye", x - 3.5, y + 1.2, z + 0.5},
                    {"sukuna_eye", x - 5.5, y + 2.6, z + 0.5},
                    {"gaki_o_eye", x + 0.5, y + 1.2, z - 3.5},   // tnt
            };
            for (var dr : drops) {
                // Any name other than the first two falls through to Gaki_o.
                var eye = dr[0].equals("dagon_eye") ? BossEyeItem.EYES.get(SpiritKind.DAGON).get() :
                        dr[0].equals("sukuna_eye") ? BossEyeItem.EYES.get(SpiritKind.SUKUNA).get()
                                : BossEyeItem.EYES.get(SpiritKind.GAKI_O).get();
                var it = new ItemEntity(lvl, (Double) dr[1], (Double) dr[2], (Double) dr[3],
                        new ItemStack(eye));
                lvl.addFreshEntity(it);
                eyes.add(it.getId());
            }
            // put dagon's eye down into the lava
            var dg = lvl.getEntity(eyes.get(0));
            // Moves the eye from its drop height to 0.3 into the lava block.
            dg.setPos(x - 3.5, y + 0.3, z + 0.5);
            // a lit tnt beside gaki_o's eye
            run(p, String.format("summon minecraft:tnt %d %d %d {fuse:20}", x, y + 1, z - 3));
            stand(p, 0, 2.0, 7.0, 180, 15);
        }));
        step.accept(10, () -> {
            // Passes if any item stack of Jogo's eye lies within 30 blocks of the player.
            server(p -> check("a dead jogo leaves jogo's eye",
                    !p.level().getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(30),
                            e -> e.getItem().is(BossEyeItem.EYES
                                    .get(SpiritKind.JOGO).get())).isEmpty(), ""));
        });
        step.accept(80, () -> shot.accept(K + "eyes_hazards"));
        // the hazards have had their time; now look at what is left
        step.accept(5, () -> {
            server(p -> {
                String[] names = {"in lava", "on cactus", "by tnt"};
                for (int i = 0; i < eyes.size(); i++) {
                    var e = p.level().getEntity(eyes.get(i));
                    // Checks both survival and a negative age, which this test takes as the mark
                    // of an item with no despawn timer.
                    check("eye survives " + names[i], e instanceof ItemEntity it && it.isAlive(),
                            e == null ? "gone" : e.position());
                    check("eye never despawns " + names[i],
                            e instanceof ItemEntity it && it.getAge() < 0,
                            e instanceof ItemEntity it2 ? it2.getAge() : "?");
                }
            });
        });

        // ==============================================================================
        //  Every eye in the hotbar
        // ==============================================================================
        step.accept(10, () -> server(p -> {
            // Fills slots upward from 0 in EYES.values() order, so only the first nine eyes land
            // in the hotbar.
            p.getInventory().clearContent();
            int slot = 0;
            for (var eye : BossEyeItem.EYES.values()) {
                p.getInventory().setItem(slot++, new ItemStack(eye.get()));
            }
            stand(p, 0, 3.0, 9.0, 180, 8);
        }));
        step.accept(5, () -> shot.accept(K + "eyes_hotbar"));
        step.accept(5, () -> {
            server(p -> {
                p.getInventory().clearContent();
                run(p, "kill @e[type=!player,distance=..80]");
                // Switches the daylight cycle back on after the first step turned it off.
                run(p, "gamerule doDaylightCycle true");
            });
        });
        // Logs the totals once every step has run.
        step.accept(5, () -> JJK.LOGGER.info("[R12] b1_bossA DONE pass={} fail={}", pass, fail));
    }
}
