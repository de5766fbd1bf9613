/*
 * Queues a second screenshot run that fires set pieces, a nail, Granite Blast's charge, projection
 * sorcery's acceleration, the garden's sign and sample domain interiors, each shot with the anime
 * look and then the default look. plan queues lambdas with wait counts on the step consumer, and
 * server work runs through server(...). The static h1 and h2 are spawned in the setup step and
 * read later by pieces, so setup must come first. planB sets shortRun, which skips every guarded
 * section and keeps only the setup, the acceleration beat and the idg and sentencing interiors.
 * Interiors reuse AnimeTech2AutoTest.interior, which keeps its own caster field.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.TechniqueProjectile;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import static com.melberel.jjk.client.r13.AnimeTechAutoTest.anime;
import static com.melberel.jjk.client.r13.AnimeTechAutoTest.at;
import static com.melberel.jjk.client.r13.AnimeTechAutoTest.base;
import static com.melberel.jjk.client.r13.AnimeTechAutoTest.check;
import static com.melberel.jjk.client.r13.AnimeTechAutoTest.fail;
import static com.melberel.jjk.client.r13.AnimeTechAutoTest.pass;
import static com.melberel.jjk.client.r13.AnimeTechAutoTest.server;

/**
 * Screenshot run for the signature set pieces, the nail, Granite Blast's charge, the projection-sorcery
 * acceleration, the garden's sign and a sample of domain interiors, each anime and default.
 * {@link #planB} runs only the short subset.
 */
public final class AnimeTech3AutoTest {
    private AnimeTech3AutoTest() {}

    /**
     * Spawned in the setup step; pieces passes their positions and ids to two of the set pieces,
     * so it needs setup to have run.
     */
    static LivingEntity h1;
    static LivingEntity h2;
    static net.minecraft.world.entity.LivingEntity caster;
    /**
     * Set only by planB and never cleared here, so it stays true for any later plan call in the
     * same session.
     */
    static boolean shortRun;

    /**
     * Sends eight set pieces at once, each with a code, origin, vector, scale, optional entity id,
     * a value, a count and two colours, so one shot holds them all.
     */
    static void pieces(ServerPlayer p) {
        ServerLevel sl = p.level();
        com.melberel.jjk.fx.SetPiece.send(sl, 0x99, at(-6, 0, 0), at(-2, 0, -4), 1f, 0, 0f, 60,
                0xA8E4FF, 0xFFFFFF);
        com.melberel.jjk.fx.SetPiece.send(sl, 0x97, at(-4, 1.6, 5),
                new Vec3(1, -0.2, -1).normalize().scale(5), 1f, 0, 0f, 60, 0xFFFFFF, 0xA8E4FF);
        com.melberel.jjk.fx.SetPiece.send(sl, 0x98, at(0, 0, -6), Vec3.ZERO, 3f, 0, 6f, 60, 0xA8E4FF, 0xFFFFFF);
        com.melberel.jjk.fx.SetPiece.send(sl, 0x93, at(4, 0.05, -2), new Vec3(0, 1, 0), 4f, 0, 0f, 30,
                0xFFC84A, 0x6A3FD0);
        com.melberel.jjk.fx.SetPiece.send(sl, 0x95, at(6, 4, -8), Vec3.ZERO, 3f, 0, 0f, 80, 0xFFC84A,
                0x6A3FD0);
        com.melberel.jjk.fx.SetPiece.send(sl, 0x9B, h1.position(), Vec3.ZERO, 1f, h1.getId(), 0f, 200,
                0x8AB4FF, 0xC9A6FF);
        com.melberel.jjk.fx.SetPiece.send(sl, 0xA0, h2.position(), Vec3.ZERO, 4f, h2.getId(), 0f, 40,
                0xC9A6FF, 0xFFFFFF);
        com.melberel.jjk.fx.SetPiece.send(sl, 0x8C, at(-1, 5, -9), new Vec3(0, 0.3, 1).normalize(), 3.5f, 0,
                1f, 40, 0xFFFFFF, 0xFFFFFF);
    }

    public static void planB(BiConsumer<Integer, Runnable> step, java.util.function.Consumer<String> command,
                             Consumer<String> shot) {
        shortRun = true;
        plan(step, command, shot);
    }

    public static void plan(BiConsumer<Integer, Runnable> step, java.util.function.Consumer<String> command,
                            Consumer<String> shot) {
        step.accept(40, () -> server(q -> R5AutoTest.run(q, "jjk level @s 30")));
        step.accept(100, () -> {});
        step.accept(20, () -> server(q -> {
            BlockPos o = DevAutoTest.resetPos != null ? DevAutoTest.resetPos : q.blockPosition();
            base = new BlockPos(o.getX(), 150, o.getZ());
            B13DomAutoTest.base = base;
            R5AutoTest.base = base;
            q.setGameMode(GameType.CREATIVE);
            R5AutoTest.run(q, "time set noon");
            R5AutoTest.run(q, "weather clear");
            B13DomAutoTest.stage(q);
            q.getAbilities().flying = true;
            q.onUpdateAbilities();
            q.connection.teleport(base.getX() + 0.5, base.getY() + 0.5, base.getZ() + 9.5, 180f, 4f);
            // Two husks at small offsets from base, in front of the spot the player was teleported
            // to, for pieces to attach to.
            h1 = B13DomAutoTest.husk(q.level(), -1.5, 2);
            h2 = B13DomAutoTest.husk(q.level(), 2.5, 3);
        }));
        step.accept(10, () -> net.minecraft.client.Minecraft.getInstance().options
                .setCameraType(net.minecraft.client.CameraType.FIRST_PERSON));

        // Left out of the short run: the set pieces, the nail and the Granite Blast charge.
        if (!shortRun) {
            // ───── 16.Z the signature sets ─────
            for (boolean on : new boolean[]{false, true}) {
                String tag = on ? "anime" : "default";
            // A count of 16, then 60 before the shot, gives the set pieces time to develop before
            // capture.
            step.accept(16, () -> { anime(on); server(AnimeTech3AutoTest::pieces); });
                step.accept(60, () -> shot.accept("r13_animetech3_sets_" + tag));
            }

            // ───── 16.Z the nail, anime vs default ─────
            for (boolean on : new boolean[]{false, true}) {
                String tag = on ? "anime" : "default";
                step.accept(6, () -> { anime(on); server(q -> {
                    // A ghost projectile with no visual and a lifetime argument of 60, moving 0.06
                    // along X just in front of the player, for the styled nail shot.
                    TechniqueProjectile n = TechniqueProjectile.spawn(q, TechniqueProjectile.Visual.NONE,
                            0x9AA0AA, 0.3f, at(-0.6, 2.05, 7), new Vec3(0.06, 0, 0), 60,
                            new TechniqueProjectile.Behavior() {}).ghost();
                    n.style(40);
                }); });
                step.accept(30, () -> shot.accept("r13_animetech3_nail_" + tag));
            }
            // Clears the nail and husks within 60 blocks; pieces has already run, so h1 and h2 are
            // no longer needed.
            step.accept(2, () -> server(q -> R5AutoTest.run(q, "kill @e[type=!player,distance=..60]")));

            // ───── 16.Z Granite Blast's charge, seen from the front ─────
            step.accept(5, () -> {
                anime(true);
                // Front third-person view so the charge on the player's own body is in frame.
                net.minecraft.client.Minecraft.getInstance().options
                    .setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
                server(q -> {
                    R5AutoTest.run(q, "jjk technique @s granite_blast");
                    R5AutoTest.run(q, "jjk refill @s");
                    var d = com.melberel.jjk.sorcerer.SorcererManager.data(q);
                    // press starts the charge; release is queued three steps later, so the two
                    // shots fall while the move is still charging.
                    com.melberel.jjk.technique.Casting.press(q, d,
                            new com.melberel.jjk.technique.MoveRef("granite_blast", "granite_blast"), null);
                });
            });
            step.accept(25, () -> {
                // Reads the client's copy of the sorcerer attachment, so this step relies on the
                // server having synced the charging state within the 25-count wait.
                String ch = net.minecraft.client.Minecraft.getInstance().player
                        .getData(com.melberel.jjk.registry.ModAttachments.SORCERER).charging();
                check("16.Z Granite Blast is charging", ch.startsWith("granite_blast"), ch);
                shot.accept("r13_animetech3_granite_charge_anime");
            });
            step.accept(3, () -> anime(false));
            step.accept(3, () -> shot.accept("r13_animetech3_granite_charge_default"));
            // Releases the same move reference that was pressed, ending the charge before the next
            // section.
            step.accept(20, () -> server(q -> com.melberel.jjk.technique.Casting.release(q,
                com.melberel.jjk.sorcerer.SorcererManager.data(q),
                new com.melberel.jjk.technique.MoveRef("granite_blast", "granite_blast"), null)));
        }

        // ───── 16.Z projection sorcery's acceleration, seen from behind while moving ─────
        step.accept(5, () -> {
            anime(true);
            net.minecraft.client.Minecraft.getInstance().options
                .setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            server(q -> {
                R5AutoTest.run(q, "jjk technique @s projection_sorcery");
                var d = com.melberel.jjk.sorcerer.SorcererManager.data(q);
                // The toggle is set, marked dirty and synced so the client shows the acceleration
                // look.
                d.setToggled("projection_sorcery/accelerate", true);
                d.markDirty();
                com.melberel.jjk.sorcerer.SorcererManager.sync(q);
                net.minecraft.world.phys.Vec3 o = q.position();
                // Move the player sideways a step each tick so the capture shows motion.
                com.melberel.jjk.util.Scheduler.repeat(40, i -> {
                q.connection.teleport(o.x + i * 0.35 - 6, o.y, o.z, 180f, 4f);
                return true;
            });
            });
        });
        step.accept(30, () -> {});
        step.accept(2, () -> shot.accept("r13_animetech3_naoya_anime"));
        step.accept(1, () -> anime(false));
        step.accept(2, () -> shot.accept("r13_animetech3_naoya_default"));
        // Restores first person and clears the toggle, so later sections start without
        // acceleration.
        step.accept(20, () -> { net.minecraft.client.Minecraft.getInstance().options
                .setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            server(q -> {
                com.melberel.jjk.sorcerer.SorcererManager.data(q).setToggled(
                        "projection_sorcery/accelerate", false);
                com.melberel.jjk.sorcerer.SorcererManager.sync(q);
            }); });

        if (!shortRun) {
            // ───── 16.Z the garden's sign, seen from outside ─────
            step.accept(5, () -> {
                anime(true);
                server(q -> {
                    B13DomAutoTest.stage(q);
                    // 13.5 blocks along +Z from base with a slight downward pitch, so the garden
                    // is seen from outside its edge.
                    q.connection.teleport(base.getX() + 0.5, base.getY() + 0.5, base.getZ() + 1 + 12.5,
                            180f, 6f);
                    caster = B13DomAutoTest.husk(q.level(), 0.5, -4.5);
                    B13DomAutoTest.open(caster, AnimeDomainAutoTest.GARDEN);
                });
            });
            // Both sign shots come before the seal wait, while the garden is still forming.
            step.accept(32, () -> shot.accept("r13_animetech3_sign_outside_anime"));
            step.accept(1, () -> anime(false));
            step.accept(2, () -> shot.accept("r13_animetech3_sign_outside_default"));
            B13DomAutoTest.until(step, "the garden sealed", q -> B13DomAutoTest.sealed(caster), 300);
            B13DomAutoTest.restore(step);
        }

        // ───── 16.Z a sample of the interiors ─────
        if (!shortRun) {
            // In the short run only idg and sentencing are captured.
            AnimeTech2AutoTest.interior(step, shot, "perfection",
                    com.melberel.jjk.technique.ModTechniques.IDLE_TRANSFIGURATION.domain());
        }
        AnimeTech2AutoTest.interior(step, shot, "idg",
                com.melberel.jjk.technique.ModTechniques.IDLE_DEATH_GAMBLE.domain());
        AnimeTech2AutoTest.interior(step, shot, "sentencing",
                com.melberel.jjk.technique.ModTechniques.DEADLY_SENTENCING.domain());
        if (!shortRun) {
            AnimeTech2AutoTest.interior(step, shot, "iron_mountain",
                    com.melberel.jjk.technique.ModTechniques.DISASTER_FLAMES.domain());
        }

        // Turns the anime look off and logs the shared totals, as the full run does.
        step.accept(2, () -> {
            anime(false);
            JJK.LOGGER.info("[R13] anime_tech3 DONE pass={} fail={}", pass, fail);
        });
    }
}
