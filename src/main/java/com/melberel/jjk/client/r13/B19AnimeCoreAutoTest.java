/*
 * Drives a scripted client-side run that checks the per-category anime settings and hands a name
 * to sh for each effect in its default and anime form. plan passes a sequence of steps to s, each
 * with a tick count. Each step switches a category in ClientConfig.ANIME_ASPECTS, stages an effect
 * on the server through server(), or calls check and sh. Several checks read render counters such
 * as AnimeLimitless.orbs or AnimeAura.drawn: a baseline is taken in the step that switches the
 * mode and compared a few steps later. base, npcId and curseId are set by earlier steps and read
 * by later ones, so the steps rely on running in the order they are handed to s.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.ClientConfig;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.anime.AnimeStyle;
import com.melberel.jjk.client.fx.AnimeAura;
import com.melberel.jjk.client.fx.AnimeLimitless;
import com.melberel.jjk.client.fx.Moments;
import com.melberel.jjk.client.fx.Toon3D;
import com.melberel.jjk.domain.client.CounterDomainFx;
import com.melberel.jjk.entity.TechniqueProjectile;
import com.melberel.jjk.entity.curse.CursedSpirit;
import com.melberel.jjk.entity.curse.SpiritKind;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.fx.Fx;
import com.melberel.jjk.fx.FxKind;
import com.melberel.jjk.network.FxPayload;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.CursedTechnique;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

public final class B19AnimeCoreAutoTest {
    private B19AnimeCoreAutoTest() {}

    /**
     * Running totals of passed and failed checks for the whole plan, logged together by the
     * cleanup step.
     */
    static int pass, fail;
    /**
     * Counts the result and logs it with the detail as given; callers pass an empty string when
     * there is nothing extra to show.
     */
    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++; else fail++;
        JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Origin of the test area, set in the setup step and copied to B13DomAutoTest and R5AutoTest
     * so they share the same spot; it is null before that step, so at() would throw if called
     * earlier.
     */
    static BlockPos base;
    /**
     * Ids of the Gojo NPC and the Dagon curse spawned in 19.4; they start at -1, and flauntOthers
     * skips any id whose lookup is not a LivingEntity, a null lookup included.
     */
    static int npcId = -1, curseId = -1;
    /**
     * Counter values captured just before a category is switched to anime, so each check measures
     * only what was drawn after the switch.
     */
    static int orbsBaseline, quadsBaseline, auraBaseline;

    /**
     * Runs r with the server-side player, through B13DomAutoTest's helper.
     */
    static void server(Consumer<ServerPlayer> r) { B13DomAutoTest.server(r); }
    static void set(AnimeStyle.Category c, ClientConfig.AspectMode m) { ClientConfig.ANIME_ASPECTS.get(c).set(m); }
    static void all(ClientConfig.AspectMode m) {
        for (AnimeStyle.Category c : AnimeStyle.Category.values()) set(c, m);
    }
    /** Looking the way the next frames should be read. */
    static void view(CameraType t, float yaw, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        mc.options.setCameraType(t);
        // View yaw, head yaw and body yaw are all set to the same value, so the model faces the
        // same way as the camera in third-person frames.
        mc.player.setYRot(yaw);
        mc.player.setXRot(pitch);
        mc.player.setYHeadRot(yaw);
        mc.player.setYBodyRot(yaw);
    }
    /**
     * Offsets from the centre of the base block in x and z, while y is added to the block's own y;
     * with base (10,150,-4), at(-1.1,1.75,5.6) gives (9.4,151.75,2.1).
     */
    static Vec3 at(double x, double y, double z) {
        return new Vec3(base.getX() + 0.5 + x, base.getY() + y, base.getZ() + 0.5 + z);
    }
    /**
     * Spawns a ghost orb projectile at pos with a zero vector and a behavior whose onHitEntity
     * always returns false; the colour, style and size choose which Limitless orb it looks like.
     */
    static void orb(ServerPlayer p, int color, int style, float size, Vec3 pos) {
        TechniqueProjectile.spawn(p, TechniqueProjectile.Visual.ORB, color, size, pos, Vec3.ZERO, 2400,
                new TechniqueProjectile.Behavior() {
                    @Override public boolean onHitEntity(TechniqueProjectile pr, ServerLevel level, LivingEntity t) {
                        return false;
                    }
                }).style(style).ghost();
    }
    /**
     * Switches on the flaunt toggle of the NPC and the curse if either has lost it; because it
     * skips entities already flaunting, it can be called repeatedly without toggling them off.
     */
    static void flauntOthers() {
        server(p -> {
            for (int id : new int[]{npcId, curseId}) {
                if (!(p.level().getEntity(id) instanceof LivingEntity le)
                        || !le.hasData(ModAttachments.SORCERER)) continue;
                SorcererData nd = le.getData(ModAttachments.SORCERER);
                CursedTechnique t = nd.technique();
                // A technique is required, and any active toggle ending in "/flaunt" counts as
                // already on.
                if (t == null || nd.toggles().stream().anyMatch(k -> k.endsWith("/flaunt"))) continue;
                Casting.setToggle(le, nd, t, t.flauntMove(), true, null);
            }
        });
    }
    /**
     * Feeds an FxPayload straight into Moments.handle on the client for the local player, with no
     * server round trip; variant 1 sends 2.21 as the vector's z and any other variant sends 1.6.
     */
    static void counter(int variant) {
        LocalPlayer pl = Minecraft.getInstance().player;
        Moments.handle(new FxPayload(171, Fx.dust(0xBFE3FF, 1.0f), pl.position(),
                new Vec3(variant, 1.0, variant == 1 ? 2.21 : 1.6), 2.21f, pl.getId(), 30f));
    }

    /**
     * Hands every step to s with its tick count, in order; sh receives the name for each frame to
     * be kept.
     */
    public static void plan(BiConsumer<Integer, Runnable> s,
                            Consumer<String> c, Consumer<String> sh) {

        // ── setup ──────────────────────────────────────────────────────────
        s.accept(40, () -> server(p -> R5AutoTest.run(p, "jjk level @s 30")));
        // An empty step that does nothing but add its tick count to the wait.
        s.accept(60, () -> {});
        s.accept(20, () -> server(p -> {
            // The test area sits at y 150, above the reset position if one is set, otherwise above
            // the player's current block.
            BlockPos here = DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition();
            base = new BlockPos(here.getX(), 150, here.getZ());
            B13DomAutoTest.base = base;
            R5AutoTest.base = base;
            p.setGameMode(GameType.CREATIVE);
            R5AutoTest.run(p, "time set noon");
            R5AutoTest.run(p, "weather clear");
            R5AutoTest.run(p, "effect clear @s");
            R5AutoTest.run(p, "jjk technique @s limitless");
            B13DomAutoTest.stage(p);
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
            // Puts the player 8 blocks +Z from the base centre, facing yaw 180 toward it; the Blue
            // orb at z offset 5.6 then sits 2.4 blocks ahead, and Hollow Purple at -1.5 sits 9.5
            // blocks ahead.
            p.connection.teleport(base.getX() + 0.5, base.getY(), base.getZ() + 8.5, 180f, 0f);
        }));
        s.accept(100, () -> {});

        // ── 19.7 — the per-category settings ───────────────────────────────
        s.accept(10, () -> {
            // The global style is off here, so a category on FOLLOW turns anime only through
            // whatever it follows.
            ClientConfig.ANIME_STYLE.set(false);
            all(ClientConfig.AspectMode.FOLLOW);
            boolean none = true;
            for (AnimeStyle.Category k : AnimeStyle.Category.values()) none &= !AnimeStyle.on(k);
            check("19.7 style off, all Follow: nothing anime (the default look)", none, "");

            set(AnimeStyle.Category.TECHNIQUES, ClientConfig.AspectMode.ANIME);
            // Forcing only TECHNIQUES to anime must turn on ORBS, FIRE and METAL, which follow it,
            // and must leave CE_AURA and DOMAINS off, which do not.
            check("19.7 a technique category on Follow follows Other technique effects",
                    AnimeStyle.on(AnimeStyle.Category.ORBS) && AnimeStyle.on(AnimeStyle.Category.FIRE)
                            && AnimeStyle.on(AnimeStyle.Category.METAL)
                            && !AnimeStyle.on(AnimeStyle.Category.CE_AURA)
                            && !AnimeStyle.on(AnimeStyle.Category.DOMAINS), "");

            set(AnimeStyle.Category.ORBS, ClientConfig.AspectMode.DEFAULT);
            check("19.7 one category forced Default overrides it",
                    !AnimeStyle.on(AnimeStyle.Category.ORBS)
                            && AnimeStyle.on(AnimeStyle.Category.FIRE), "");

            // Simple Domain follows Domain Expansions
            set(AnimeStyle.Category.DOMAINS, ClientConfig.AspectMode.ANIME);
            // SIMPLE_DOMAIN is still on FOLLOW here, so it turns anime only because DOMAINS was
            // just forced anime.
            check("19.7 Simple Domain follows Domain Expansions",
                    AnimeStyle.on(AnimeStyle.Category.SIMPLE_DOMAIN), "");

            ClientConfig.ANIME_STYLE.set(true);
            all(ClientConfig.AspectMode.FOLLOW);
            boolean every = true;
            for (AnimeStyle.Category k : AnimeStyle.Category.values()) every &= AnimeStyle.on(k);
            check("19.7 style on, all Follow: every category anime", every, "");

            // Ends with the style off and every category forced DEFAULT, so each later step that
            // sets one category to ANIME changes that category alone.
            ClientConfig.ANIME_STYLE.set(false);
            all(ClientConfig.AspectMode.DEFAULT);
        });

        // ── 19.3 — the Limitless orbs ──────────────────────────────────────
        s.accept(20, () -> server(p -> {
            orb(p, 0x2D6BFF,  1, 1.2f, at(-1.1, 1.75, 5.6)); // Blue
            orb(p, 0xFF2A2A,  2, 1.2f, at( 1.0, 1.75, 5.6)); // Red
            orb(p, 0x9B30FF,  3, 3.4f, at( 0.0, 2.6, -1.5)); // Hollow Purple
            orb(p, 0x2F7BFF,  0, 0.6f, at( 2.4, 1.2,  4.6));
        }));
        s.accept(30, () -> view(CameraType.FIRST_PERSON, 180f, 2f));
        s.accept(10, () -> sh.accept("r13_b19ac_orbs_default"));

        // The baselines are read in the same step that switches ORBS, so frames drawn in default
        // mode are excluded from the difference.
        s.accept(2, () -> {
            set(AnimeStyle.Category.ORBS, ClientConfig.AspectMode.ANIME);
            orbsBaseline = AnimeLimitless.orbs;
            quadsBaseline = Toon3D.quads;
        });
        s.accept(12, () -> {
            // Needs more than 10 anime orb draws and more than 2000 toon quads within the 12 ticks
            // since the baseline.
            check("19.3 the anime Limitless orbs draw as toon 3D volumes",
                    AnimeLimitless.orbs - orbsBaseline > 10
                            && Toon3D.quads - quadsBaseline > 2000,
                    (AnimeLimitless.orbs - orbsBaseline) + " orbs, "
                            + (Toon3D.quads - quadsBaseline) + " quads");
            sh.accept("r13_b19ac_orbs_anime");
        });

        // Moves the player 4 blocks closer, to z offset 4.5, for the Hollow Purple frames.
        s.accept(8, () -> server(p -> p.connection.teleport(
                base.getX() + 0.5, base.getY(), base.getZ() + 4.5, 180f, -6f)));
        s.accept(10, () -> view(CameraType.FIRST_PERSON, 180f, -8f));
        s.accept(6, () -> sh.accept("r13_b19ac_purple_anime"));
        s.accept(2, () -> set(AnimeStyle.Category.ORBS, ClientConfig.AspectMode.DEFAULT));
        s.accept(6, () -> sh.accept("r13_b19ac_purple_default"));
        s.accept(2, () -> server(p -> {
            // Clears the four staged orbs so they do not appear in the Red frames.
            R5AutoTest.run(p, "kill @e[type=jjk:technique_projectile]");
            // Back to the start position for the Red passes.
            p.connection.teleport(base.getX() + 0.5, base.getY(), base.getZ() + 8.5, 180f, 0f);
        }));
        // Pass 0 runs Red with ORBS on DEFAULT and pass 1 with ANIME. The fresh local anime is
        // effectively final, so each lambda captures its own pass's value. This loop's variable
        // pass hides the static counter only inside the loop; check still updates the field.
        for (int pass = 0; pass < 2; pass++) {
            boolean anime = pass == 1;
            s.accept(6, () -> {
                set(AnimeStyle.Category.ORBS,
                    anime ? ClientConfig.AspectMode.ANIME : ClientConfig.AspectMode.DEFAULT);
                view(CameraType.THIRD_PERSON_FRONT, 0f, 6f);
            });
            s.accept(16, () -> server(p -> {
                // Cooldowns and CE are reset before each press, so both passes start Red from the
                // same state.
                SorcererData dd = SorcererManager.data(p);
                dd.clearCooldowns();
                dd.setCe(dd.maxCe());
                Casting.press(p, dd, D10UiAutoTest.move(dd, "red"), null);
            }));
            // Tick count 0 reads the wash straight after the press step, while Red is still being
            // held.
            s.accept(0, () -> {
                if (anime) {
                    check("19.3 anime Red's charge washes the screen red",
                            AnimeLimitless.wash() > 0.05f, AnimeLimitless.wash());
                } else {
                    check("19.3 the default Red has no wash",
                            AnimeLimitless.wash() < 0.01f, AnimeLimitless.wash());
                }
                sh.accept("r13_b19ac_red_charge_" + (anime ? "anime" : "default"));
            });
            // Release Red 30 ticks later.
            s.accept(30, () -> server(p -> {
                SorcererData dd = SorcererManager.data(p);
                Casting.release(p, dd, D10UiAutoTest.move(dd, "red"), null);
            }));
        }

        // Infinity's ripple, fed through the same packet handler that shows it.
        s.accept(10, () -> {
            set(AnimeStyle.Category.TECHNIQUES, ClientConfig.AspectMode.ANIME);
            view(CameraType.THIRD_PERSON_FRONT, 0f, 4f);
            LocalPlayer pl = Minecraft.getInstance().player;
            int before = AnimeLimitless.lenses;
            // Because the payload goes straight to the handler, the lens count changes before the
            // check, so exactly one new lens is expected.
            Moments.handle(new FxPayload(13,
                    Fx.particle(FxKind.GLOW).color(0xFFFFFF).to(0x9FE3FF).size(0.05f, 0.9f).life(30)
                            .easeOut().flash().anime(5).build(),
                    pl.position().add(0.35, 1.3, 0.9), Vec3.ZERO, 0f, 0, 0f));
            check("19.3 Infinity's ripple is a lens on the bubble round its user",
                    AnimeLimitless.lenses - before == 1, AnimeLimitless.lenses - before);
        });
        s.accept(0, () -> sh.accept("r13_b19ac_infinity_anime"));

        // ── 19.4 — Show of Force, on the player and the NPCs ───────────────
        s.accept(10, () -> {
            set(AnimeStyle.Category.TECHNIQUES, ClientConfig.AspectMode.DEFAULT);
            server(p -> {
                SorcererData dd = SorcererManager.data(p);
                dd.clearCooldowns();
                dd.setCe(dd.maxCe());
                Casting.press(p, dd, D10UiAutoTest.move(dd, "flaunt"), null);
                // The NPC and the curse are placed on opposite sides in front of the player, and
                // their ids are kept so flauntOthers can find them again.
                SorcererNpc n = R5AutoTest.npc(p, NpcKind.GOJO, 2.6, 5.2, false);
                n.snapTo(n.getX(), n.getY(), n.getZ(), 20f, 0f);
                n.setYHeadRot(20f); n.setYBodyRot(20f);
                npcId = n.getId();
                CursedSpirit cs = R5AutoTest.curse(p, SpiritKind.DAGON, -3.2, 4.4);
                cs.setNoAi(true);
                cs.snapTo(cs.getX(), cs.getY(), cs.getZ(), -20f, 0f);
                cs.setYBodyRot(-20f);
                curseId = cs.getId();
            });
        });
        // The first call switches the NPC's and curse's flaunt on; the six calls that follow only
        // act if it has gone off again.
        s.accept(20, B19AnimeCoreAutoTest::flauntOthers);
        // Keep switching the NPCs' Show of Force on if it has dropped.
        for (int i = 0; i < 6; i++) s.accept(5, B19AnimeCoreAutoTest::flauntOthers);

        s.accept(10, () -> view(CameraType.THIRD_PERSON_FRONT, 0f, 8f));
        s.accept(4, () -> sh.accept("r13_b19ac_sof_default"));
        s.accept(2, () -> { set(AnimeStyle.Category.SHOW_OF_FORCE, ClientConfig.AspectMode.ANIME);
                            // The baseline is taken before flauntOthers, so aura draws from its
                            // re-enable are counted.
                            auraBaseline = AnimeAura.drawn; flauntOthers(); });
        // Wait until the aura has drawn, for up to 100 ticks.
        s.accept(0, () -> DevAutoTest.gate(() -> AnimeAura.drawn - auraBaseline > 10, 100));
        s.accept(4, () -> {
            check("19.4 the anime Show of Force draws the body aura",
                    AnimeAura.drawn - auraBaseline > 10, AnimeAura.drawn - auraBaseline);
            sh.accept("r13_b19ac_sof_anime");
        });
        s.accept(4, () -> { view(CameraType.THIRD_PERSON_BACK, 180f, 14f);
                            flauntOthers(); });
        s.accept(6, () -> sh.accept("r13_b19ac_sof_anime_back"));
        s.accept(4, () -> { view(CameraType.FIRST_PERSON, 200f, 4f);
                            flauntOthers(); });
        s.accept(6, () -> sh.accept("r13_b19ac_sof_anime_npcs"));
        s.accept(2, () -> set(AnimeStyle.Category.SHOW_OF_FORCE,
                              ClientConfig.AspectMode.DEFAULT));
        s.accept(6, () -> sh.accept("r13_b19ac_sof_default_npcs"));

        // ── CE aura ────────────────────────────────────────────────────────
        s.accept(4, () -> {
            server(p -> {
                SorcererData dd = SorcererManager.data(p);
                // Presses the flaunt move a second time. The kill command then removes every
                // non-player entity within 40 blocks, including the NPC and the curse, so the
                // stored ids no longer match an entity.
                Casting.press(p, dd, D10UiAutoTest.move(dd, "flaunt"), null);
                R5AutoTest.run(p, "kill @e[type=!player,distance=..40]");
            });
        });
        // Starts the plain CE aura on the player with this colour and these numbers; the following
        // frames show it on DEFAULT and then on ANIME.
        s.accept(20, () -> server(p -> Fx.aura(p, 0x5DB4F0, 100, 0.9f)));
        s.accept(30, () -> view(CameraType.THIRD_PERSON_FRONT, 0f, 8f));
        s.accept(4, () -> sh.accept("r13_b19ac_aura_default"));
        s.accept(2, () -> set(AnimeStyle.Category.CE_AURA, ClientConfig.AspectMode.ANIME));
        s.accept(8, () -> sh.accept("r13_b19ac_aura_anime"));
        s.accept(2, () -> set(AnimeStyle.Category.CE_AURA, ClientConfig.AspectMode.DEFAULT));

        // Wait for the scene to settle.
        s.accept(90, () -> {});
        // counter is sent again in each following step, so the effect is fresh when the next frame
        // is taken.
        s.accept(40, () -> { counter(1);
                            view(CameraType.THIRD_PERSON_FRONT, 0f, -38f); });
        s.accept(10, () -> {
            counter(1);
            sh.accept("r13_b19ac_simple_default");
        });
        // Simple Domain on Follow, Domain Expansions forced anime.
        s.accept(2, () -> {
            set(AnimeStyle.Category.SIMPLE_DOMAIN, ClientConfig.AspectMode.FOLLOW);
            set(AnimeStyle.Category.DOMAINS, ClientConfig.AspectMode.ANIME);
        });
        s.accept(10, () -> {
            counter(1);
            check("19.6 the anime Simple Domain draws (following Domain Expansions)",
                    CounterDomainFx.animeShown >= 1,
                    CounterDomainFx.animeShown);
            sh.accept("r13_b19ac_simple_anime");
        });
        s.accept(2, () -> view(CameraType.THIRD_PERSON_BACK, 180f, 30f));
        s.accept(6, () -> {
            counter(1);
            sh.accept("r13_b19ac_simple_anime_back");
        });

        // ── 19.6 — the second counter variant ──────────────────────────────
        s.accept(40, () -> counter(2));
        s.accept(10, () -> {
            counter(2);
            view(CameraType.THIRD_PERSON_FRONT, 0f, -38f);
        });
        s.accept(6, () -> sh.accept("r13_b19ac_zenin_anime"));

        // ── cleanup ────────────────────────────────────────────────────────
        s.accept(2, () -> {
            // With ANIME_STYLE still false, setting every category to FOLLOW leaves nothing anime,
            // the state checked first in 19.7.
            all(ClientConfig.AspectMode.FOLLOW);
            Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
            JJK.LOGGER.info("[R13] b19_anime_core DONE pass={} fail={}",
                    pass, fail);
        });
    }
}
