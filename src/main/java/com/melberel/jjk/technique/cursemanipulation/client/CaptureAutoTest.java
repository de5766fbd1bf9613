package com.melberel.jjk.technique.cursemanipulation.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.registry.ModDamage;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;
import com.melberel.jjk.technique.cursemanipulation.CaptureBook;
import com.melberel.jjk.technique.cursemanipulation.CaptureTest;
import com.melberel.jjk.util.Aim;
import com.melberel.jjk.util.Hits;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side driver for testing Capture / Release / Recall.
 *
 * <p>It never presses keys; instead it (a) runs server-side helpers and
 * (b) drives the moves directly through {@link Casting}. It locks the camera
 * so screenshots are taken from a known view.
 *
 * <p>The parts to run can be chosen with
 * {@code -Djjk.autotest.mode=capture:odds,seal,...}; without a list all run.
 *
 * <ol>
 *   <li>{@link #odds()}: prints {@link CaptureTest#chance} across health for
 *       several spirit kinds, and checks the three-pulse split.</li>
 *   <li>{@link #seal()}: a full-health curse, a weak curse, and a batch at 40%.</li>
 *   <li>{@link #release()}: Release and Recall via the moves, then release
 *       through the client (J menu) path.</li>
 *   <li>{@link #guard()}: summon a guard and check whether it can hurt or
 *       target its owner.</li>
 *   <li>{@link #death()}: die with a vessel out and curses absorbed; check
 *       the state after respawn.</li>
 * </ol>
 */
public final class CaptureAutoTest {
    private CaptureAutoTest() {}

    private static BiConsumer<Integer, Runnable> step;
    private static Consumer<String> shot, command;

    private static boolean lock;
    private static float yaw, pitch;

    private static final LivingEntity[] VICTIM = new LivingEntity[1];
    private static final List<LivingEntity> BATCH = new ArrayList<>();

    public static void plan(BiConsumer<Integer, Runnable> stepSink, Consumer<String> commandSink, Consumer<String> shotSink) {
        step = stepSink;
        command = commandSink;
        shot = shotSink;
        NeoForge.EVENT_BUS.addListener(CaptureAutoTest::tick);
        String mode = System.getProperty("jjk.autotest.mode", "capture");
        // mode: "capture:seal,release,guard,death" runs just those parts
        String parts = mode.contains(":") ? mode.substring(mode.indexOf(':') + 1) : "odds,seal,release,guard,death";
        // Setup is queued first so every part starts from a cleared book, a refilled caster and a
        // fixed position.
        setup();
        if (parts.contains("odds")) odds();
        if (parts.contains("seal")) seal();
        if (parts.contains("release")) release();
        if (parts.contains("guard")) guard();
        if (parts.contains("death")) death();
        // Steps are only queued here; each delay counts from the step before, so the order of
        // these calls is the order the test runs in.
        step(20, () -> log("done"));
    }

    /** Re-asserts the locked camera every client tick so vanilla mouse/keyboard
     *  look cannot drift it. Harmless (skipped) when the lock is off. */
    private static void tick(ClientTickEvent.Post e) {
        net.minecraft.client.player.LocalPlayer p = Minecraft.getInstance().player;
        // Until cam() sets the lock, or while no local player exists, this does nothing.
        if (!lock || p == null) return;
        p.setYRot(yaw);
        p.setXRot(pitch);
        // The previous-tick rotations are set too, so frame interpolation doesn't blend back
        // toward the old view.
        p.yRotO = yaw;
        p.xRotO = pitch;
        p.setYHeadRot(yaw);
    }

    private static void step(int after, Runnable r) {
        step.accept(after, r);
    }

    private static void server(Consumer<ServerPlayer> r) {
        var server = Minecraft.getInstance().getSingleplayerServer();
        // Assumes a singleplayer world with exactly one player; the work runs on the server
        // thread, not the client tick.
        server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst()));
    }

    private static void log(String fmt, Object... args) {
        JJK.LOGGER.info("[captureT] " + fmt, args);
    }

    private static void cmd(String c) {
        // Each command gets its own three-tick delay so it is sent after the step queued before
        // it.
        step(3, () -> command.accept(c));
    }

    private static void cam(CameraType type, float y, float p) {
        Minecraft.getInstance().options.setCameraType(type);
        CaptureAutoTest.yaw = y;
        CaptureAutoTest.pitch = p;
        CaptureAutoTest.lock = true;
    }

    // ------------------------------------------------------------------
    // Scene setup + move driver
    // ------------------------------------------------------------------

    private static void castMove(String id) {
        step(2, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            var t = d.technique();
            var m = t == null ? null : t.move(id);
            if (m == null) {
                log("no move {}", id);
                return;
            }
            // Clearing the cooldown lets the same move be cast again right away, as the release
            // and recall rounds do.
            d.setCooldown(t.id() + "/" + id, 0);
            Casting.press(p, d, MoveRef.of(t, m), null);
        }));
    }

    private static CursedSpirit make(ServerPlayer p, SpiritKind kind, double x, double z, float hpFrac, boolean add) {
        CursedSpirit cs = ModEntities.spirit(kind).create(p.level(), EntitySpawnReason.COMMAND);
        // A fixed height of 200 keeps the test spirits level with the teleported caster.
        cs.snapTo(x, 200, z, 180f, 0f);
        cs.setNoAi(true);
        // With add false the spirit never enters the world and only serves odds lookups or
        // storing.
        if (add) p.level().addFreshEntity(cs);
        // Health is set after the spawn and scaled by max health, so 0.4 on a 20-health spirit
        // gives 8.
        cs.setHealth(cs.getMaxHealth() * hpFrac);
        return cs;
    }

    /** The caster's vessels as {@code "name#id(out) seqN; "} per entry. */
    private static String book(ServerPlayer p) {
        StringBuilder b = new StringBuilder();
        for (CaptureBook.Entry e : CaptureBook.list(p))
            b.append(e.name()).append('#').append(e.id()).append(e.out() ? "(out)" : "")
                    .append(" seq").append(e.seq()).append("; ");
        return b.toString();
    }

    /** Gives the technique, levels and refills, then teleports, stops and clears the capture book. */
    private static void setup() {
        cmd("jjk technique @s curse_manipulation");
        cmd("jjk level @s 10");
        cmd("jjk refill @s");
        step(3, () -> server(p -> {
            // This resets position and facing so the locked camera angle always frames the same
            // scene.
            p.teleportTo(p.level(), 0.5, 200, -10.5, java.util.Set.of(), 0f, 0f, true);
            p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            var d = p.getData(ModAttachments.SORCERER);
            // Removing the book key empties the vessels so entry counts and the summon index start
            // from zero.
            d.extra().remove("capture_book");
            log("setup: grade={}", SorcererManager.data(p).grade());
        }));
        step(5, () -> cam(CameraType.THIRD_PERSON_BACK, 0f, 10f));
    }

    // ------------------------------------------------------------------
    // 1) The odds
    // ------------------------------------------------------------------

    private static void odds() {
        step(3, () -> server(p -> {
            SpiritKind[] kinds = {SpiritKind.FLY_HEAD, SpiritKind.HORNED_CURSE, SpiritKind.MAHITO};
            float[] hps = {1.0f, 0.99f, 0.75f, 0.5f, 0.2f, 0.01f};
            for (SpiritKind k : kinds) {
                StringBuilder b = new StringBuilder();
                for (float hp : hps) {
                    CursedSpirit cs = make(p, k, 0, 0, hp, false);
                    float c = CaptureTest.chance(p, cs);
                    b.append(String.format("hp%.0f%%=%.1f%% ", hp * 100, c * 100));
                    cs.discard();
                }
                // The label assumes the caster is Grade 2, the grade setup's level 10 is taken to
                // give; the logged setup grade shows the actual value.
                log("odds for a Grade 2 caster vs {} ({}): {}",
                        k.displayName, k.grade, b);
            }
            // Three independent cube-rooted rolls: the split should reproduce
            // the target chance.
            RandomSource rnd = p.getRandom();
            for (float c : new float[]{0.1f, 0.5f, 0.9f}) {
                // Three rolls must all pass, so each uses the cube root: for 0.5, q is about
                // 0.794, and 0.794 cubed is about 0.5.
                float q = (float) Math.cbrt(c);
                int ok = 0, n = 20_000;
                for (int i = 0; i < n; i++)
                    if (rnd.nextFloat() < q && rnd.nextFloat() < q && rnd.nextFloat() < q)
                        ok++;
                // Multiplying by 1000 and dividing by 10 rounds to one decimal percent, so 10,123
                // of 20,000 logs 50.6.
                log("pulse split: target {}% -> simulated {}%", c * 100, Math.round(ok * 1000f / n) / 10f);
            }
        }));
    }

    // ------------------------------------------------------------------
    // 2) The seal
    // ------------------------------------------------------------------

    private static void seal() {
        // A one-element array lets later step lambdas share the spirit the earlier step creates.
        step(3, () -> server(p -> VICTIM[0] = make(p, SpiritKind.HORNED_CURSE, 0.5, -4.5, 1f, true)));
        castMove("capture");
        step(10, () -> shot.accept("cap_full_bind"));
        step(14, () -> shot.accept("cap_full_break"));
        step(6, () -> server(p -> {
            LivingEntity v = VICTIM[0];
            log("full health: alive={} speed={} strength={} scale={} noAi={} cooldown={} book={}",
                    v.isAlive(), v.hasEffect(MobEffects.SPEED), v.hasEffect(MobEffects.STRENGTH),
                    v.getScale(), v instanceof Mob m && m.isNoAi(),
                    SorcererManager.data(p).cooldown("curse_manipulation/capture"),
                    CaptureBook.list(p).size());
        }));
        step(3, () -> shot.accept("cap_full_enraged"));
        // Discarding the full-health curse keeps it out of the weak-spirit and batch scenes that
        // follow.
        step(10, () -> server(p -> VICTIM[0].discard()));

        // A weak spirit at 3% health, sealed directly.
        step(5, () -> server(p -> {
            p.teleportTo(p.level(), 0.5, 200, -10.5, java.util.Set.of(), 0f, 0f, true);
            p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            VICTIM[0] = make(p, SpiritKind.HORNED_CURSE, -3.0, -4.5, 0.03f, true);
        }));
        // This calls seal directly rather than casting Capture, so aim and cooldown play no part
        // for the weak spirit.
        step(3, () -> server(p -> CaptureTest.seal(p, VICTIM[0])));
        step(8, () -> shot.accept("cap_weak_a_bind"));
        step(14, () -> shot.accept("cap_weak_b_pulse1"));
        step(18, () -> shot.accept("cap_weak_c_pulse2"));
        step(18, () -> shot.accept("cap_weak_d_pulse3"));
        step(12, () -> shot.accept("cap_weak_e_absorb"));
        step(8, () -> shot.accept("cap_weak_f_orb"));
        step(20, () -> server(p -> log("weak: alive={} book={}", VICTIM[0].isAlive(), book(p))));

        // Batch at 40%: seal five spirits and count how many broke free.
        for (int n = 0; n < 5; n++) {
            // The lambda needs an effectively final copy of the loop counter.
            final int k = n;
            step(5, () -> server(p -> {
                CursedSpirit cs = make(p, k % 2 == 0 ? SpiritKind.GRUB : SpiritKind.HORNED_CURSE,
                        0.5 + (k - 2) * 2.5, -3.5, 0.4f, true);
                BATCH.add(cs);
                CaptureTest.seal(p, cs);
            }));
            // Waiting 80 ticks lets each seal finish before the next spirit is made.
            step(80, () -> {});
        }
        step(5, () -> server(p -> {
            int alive = 0;
            for (LivingEntity e : BATCH) {
                if (e.isAlive()) {
                    alive++;
                    // Spirits that broke free are discarded here; absorbed ones are already gone
                    // from the world.
                    e.discard();
                }
            }
            log("batch at 40%: broke free {} of 5; book={}", alive, book(p));
        }));
    }

    // ------------------------------------------------------------------
    // 3) Release + recall (incl. the J menu)
    // ------------------------------------------------------------------

    private static void release() {
        // Put a curse into the absorbed pile directly instead of relying on a seal.
        step(3, () -> server(p -> {
            net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
            l.add(net.minecraft.nbt.StringTag.valueOf(SpiritKind.FLY_HEAD.name()));
            // This replaces the whole absorbed list with one entry, and clearing the sequence key
            // leaves newestIdle to work from the list alone.
            SorcererManager.data(p).extra().put("absorbed", l);
            SorcererManager.data(p).extra().remove("absorbed_seq");
            var e = CaptureBook.newestIdle(SorcererManager.data(p));
            log("before release: newest={} book={}", e == null ? null : e.name(), book(p));
        }));
        cmd("jjk refill @s");
        castMove("release");
        step(10, () -> server(p -> log("after Release: book={} absorbed={}", book(p), SorcererManager.data(p).extra().getListOrEmpty("absorbed"))));
        step(3, () -> shot.accept("cap_release_move"));
        castMove("recall");
        step(10, () -> server(p -> log("after Recall: book={}", book(p))));

        // J menu flow: release the newest curse through the client helper.
        cmd("jjk refill @s");
        castMove("release");
        step(10, () -> server(p -> log("after 2nd Release: book={}", book(p))));
        castMove("recall");
        step(10, () -> {
            // This runs on the client, so it reads the synced copy of the book rather than the
            // server's.
            var list = CaptureClient.entries();
            if (list.isEmpty()) {
                log("J menu: nothing to release");
                return;
            }
            CaptureBook.Entry newest = list.getFirst();
            for (CaptureBook.Entry e : list)
                if (e.seq() >= newest.seq()) newest = e;
            log("J menu (client) sees {} curses; releasing newest {} #{}", list.size(), newest.name(), newest.id());
            CaptureClient.release(newest.id());
            // The id is kept in a final local so the delayed check can still match it after the
            // entry is gone.
            String gone = newest.id();
            // Waiting five ticks gives the packet time to reach the server and the updated book
            // time to sync back.
            step(5, () -> {
                // check that both the client and the server no longer have it
                boolean clientHas = CaptureClient.entries().stream().anyMatch(e -> e.id().equals(gone));
                server(p -> log("after J release: server has it={} client has it={} server={}",
                        CaptureBook.list(p).stream().anyMatch(e -> e.id().equals(gone)), clientHas, book(p)));
            });
        });
        step(10, () -> {
        });
    }

    // ------------------------------------------------------------------
    // 4) The guard
    // ------------------------------------------------------------------

    private static void guard() {
        cmd("jjk refill @s");
        step(5, () -> server(p -> {
            // needs at least one caught vessel — store a weak one directly if
            // the book is empty
            if (CaptureBook.list(p).isEmpty()) {
                CursedSpirit weak = make(p, SpiritKind.HORNED_CURSE, 0.0, 0.0, 0.1f, false);
                CaptureBook.store(p, weak);
            }
            p.setHealth(p.getMaxHealth());
            // This summons the last entry, which the code assumes is the most recent.
            boolean ok = CaptureBook.summon(p, CaptureBook.list(p).size() - 1);
            log("guard: summoned={}", ok);
        }));
        step(20, () -> server(p -> {
            LivingEntity mob = null;
            for (CaptureBook.Entry e : CaptureBook.list(p))
                if (e.out()) mob = CaptureBook.summoned(p, e.id());
            if (mob == null) {
                log("guard: no summon out");
                return;
            }
            float before = p.getHealth();
            // melee, technique, arrow and explosion damage from the summon
            Hits.noFrames(p);
            boolean melee = p.hurtServer(p.level(), p.damageSources().mobAttack(mob), 6f);
            Hits.noFrames(p);
            boolean tech = p.hurtServer(p.level(),
                    ModDamage.source(p.level(), ModDamage.TECHNIQUE, mob, mob), 6f);
            Hits.noFrames(p);
            net.minecraft.world.entity.projectile.arrow.Arrow arrow =
                    new net.minecraft.world.entity.projectile.arrow.Arrow(p.level(), mob,
                            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ARROW), null);
            // The arrow is never added to the world; it only gives the damage source a direct
            // entity.
            boolean shot2 = p.hurtServer(p.level(), p.damageSources().arrow(arrow, mob), 6f);
            Hits.noFrames(p);
            boolean boom = p.hurtServer(p.level(), p.damageSources().explosion(mob, mob), 6f);
            // try to turn the guard on its owner
            if (mob instanceof Mob m) m.setTarget(p);
            // proximity: does an area around the guard catch its owner?
            boolean inArea = Aim.around(p.level(), p.position(), 4.0, mob).contains(p);
            log("guard: hp {} -> {} (melee hit={}, technique hit={}, arrow hit={}, explosion hit={}); targets summoner={}; in its AoE={}",
                    before, p.getHealth(), melee, tech, shot2, boom,
                    mob instanceof Mob m && m.getTarget() == p, inArea);
            // control: a WILD spirit standing right next to the owner does hit
            CursedSpirit wild = make(p, SpiritKind.GRUB, 3.0, -8.0, 1f, true);
            Hits.noFrames(p);
            boolean wildHit = p.hurtServer(p.level(), p.damageSources().mobAttack(wild), 2f);
            log("guard control: wild curse hit={} hp={}", wildHit, p.getHealth());
            wild.discard();
            // Full health is restored so the death test starts from a known state.
            p.setHealth(p.getMaxHealth());
        }));
    }

    // ------------------------------------------------------------------
    // 5) Death and respawn
    // ------------------------------------------------------------------

    private static void death() {
        step(5, () -> server(p -> {
            // make sure there are stored curses and one out
            while (CaptureBook.list(p).size() < 3) {
                CaptureBook.store(p, make(p, SpiritKind.GRUB, 0, 0, 0.1f, false));
            }
            boolean anyOut = CaptureBook.list(p).stream().anyMatch(CaptureBook.Entry::out);
            if (!anyOut) CaptureBook.summon(p, 0);
            log("before death: book={} absorbed={}", book(p), SorcererManager.data(p).extra().getListOrEmpty("absorbed"));
        }));
        // Damage of 10000 from a kill source makes the death certain no matter what armour or
        // health the player has.
        step(10, () -> server(p -> p.hurtServer(p.level(), p.damageSources().genericKill(), 10000f)));
        // The 160-tick wait covers the death, the respawn and the following sync.
        step(160, () -> server(p -> {
            long outs = CaptureBook.list(p).stream().filter(CaptureBook.Entry::out).count();
            int owned = 0;
            for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                    p.getBoundingBox().inflate(64),
                    e -> p.getStringUUID().equals(e.getPersistentData().getStringOr("jjk_owner", "")))) {
                owned++;
            }
            log("after respawn: alive={} book={} (out={}) absorbed={} owned mobs near={}",
                    p.isAlive(), book(p), outs, SorcererManager.data(p).extra().getListOrEmpty("absorbed"), owned);
        }));
        step(5, () -> {
            // client view of the book
            var mp = Minecraft.getInstance().player;
            log("client book after respawn: {}", mp == null ? "no player" : CaptureBook.list(mp).size());
        });
    }
}
