package com.melberel.jjk.client.r12;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;
import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.sorcerer.SorcererData;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.GameType;

/**
 * b1_npcC: the 18-kind NPC line-up. No Mai anywhere: there is no Mai kind and old Mai ids
 * resolve to Maki. Checks each geo carries its custom bones, every animation and skin ships, and
 * every model plays its triggered special and attack. Screenshots are taken along the way.
 */
public final class B1NpcCAutoTest {

    static BlockPos base;
    /**
     * These are never reset here, so the DONE line totals every check made since the class was
     * loaded.
     */
    static int pass, fail;

    // b1_npcC: all 18 kinds.
    static final NpcKind[] KINDS = {
            NpcKind.HAKARI, NpcKind.INUMAKI, NpcKind.KIRARA, NpcKind.MECHAMARU, NpcKind.PANDA, NpcKind.REGGIE,
            NpcKind.RYU, NpcKind.TAKABA, NpcKind.URAUME, NpcKind.URO, NpcKind.YUKI,
            NpcKind.CHARLES, NpcKind.DAIDO, NpcKind.HARUTA, NpcKind.HANA, NpcKind.RIKO, NpcKind.STUDENT,
            NpcKind.CURSE_USER};
    static final int ROW = 9;
    /**
     * These are filled by the spawn step and read later by client(), the trigger steps and the
     * clean-up. Until the spawn step runs they are all 0. The same id is looked up on the client
     * level, so those lookups only work once the server entity has been sent to the client.
     */
    static final int[] IDS = new int[KINDS.length];

    // Model name first, then the bones its geo must carry, or the part simply never shows.
    static final String[][] BONES = {
            {"npc_inumaki", "collar", "speech_fx"},
            {"npc_uro", "updo", "lock0", "lock3", "sky_fx"},
            {"npc_mechamaru", "item_r", "beam_fx"},
            {"npc_yuki", "mass_fx"},
            {"npc_ryu", "pompadour"},
            {"npc_hana", "wing_l", "wing_r"},
            {"npc_hakari"}, {"npc_kirara"}, {"npc_panda"}, {"npc_reggie"}, {"npc_takaba"},
            {"npc_uraume"}, {"npc_charles"}, {"npc_daido"}, {"npc_haruta"}, {"npc_riko"},
            {"npc_sorcerer"}, {"npc_curse_user"}};

    /**
     * Any exception in a step is logged and counted as a FAIL instead of stopping the whole run,
     * so the later steps still run and report.
     */
    static void server(Consumer<ServerPlayer> r) { R5AutoTest.server(p -> {
        try {
            r.accept(p);
        } catch (Exception e) {
            JJK.LOGGER.error("[R12] step failed", e);
            check("step ran", false, e.toString());
        }
    }); }

    static void check(String what, boolean ok, Object detail) {
        if (ok) pass++;
        else fail++;
        JJK.LOGGER.info("[R12] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    // ---- assets ----
    static String res(String path) {
        try {
            var r = net.minecraft.client.Minecraft.getInstance().getResourceManager().getResource(JJK.id(path));
            // A missing or unreadable resource comes back as "", so every asset check treats an
            // empty string as absent. The npc_mai check relies on that: it passes only when all
            // three files are absent.
            return r.isPresent() ? new String(r.get().open().readAllBytes(), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }

    // Line-up grid: ROW to a row, 2.6 blocks apart, rows 12 blocks apart.
    static double x(int i) {
        // Each row is centred on the pad: i % ROW gives columns 0..8, and subtracting 4 puts them
        // at -4..4 around base. For example, i = 10 is column 1, so its offset is (1 - 4) * 2.6 =
        // -7.8 blocks, and it sits in row 1.
        return base.getX() + 0.5 + ((i % ROW) - 4.0) * 2.6;
    }
    static double z(int i) {
        // Integer division picks the row. With 18 kinds and ROW = 9 there are exactly rows 0 and
        // 1, which is why the cast loop below runs two rows. More kinds would add a third row that
        // no camera shot covers.
        return base.getZ() + 0.5 + (i / ROW) * 12;
    }

    static SorcererNpc client(int i) {
        var lvl = Minecraft.getInstance().level;
        return lvl != null && lvl.getEntity(IDS[i]) instanceof SorcererNpc n ? n : null;
    }

    // The triggered animation playing right now on the "action" controller: "" if none, "?" if the
    // entity isn't loaded on the client.
    @SuppressWarnings({"rawtypes", "unchecked"})
    static String action(SorcererNpc n) {
        if (n == null) return "?";
        // The cast is raw because the controller map is not typed for GeoAnimatable. The id passed
        // must be the entity's own, since that is the key its manager is stored under.
        AnimationController<GeoAnimatable> c = (AnimationController)
                n.getAnimatableInstanceCache().getManagerForId(n.getId()).getAnimationControllers().get("action");
        // A controller that exists but isn't playing a triggered animation gives "", not "?". The
        // checks count only names that contain the clip name.
        return c != null && c.isPlayingTriggeredAnimation() && c.getCurrentRawAnimation() != null
                ? c.getCurrentRawAnimation().toString() : "";
    }

    // Heights are given relative to the floor of the pad.
    static void stand(ServerPlayer p, double x, double dy, double z, float yaw, float pitch) {
        p.connection.teleport(x, base.getY() + 1 + dy, z, yaw, pitch);
    }

    public static void plan(BiConsumer<Integer, Runnable> step, Consumer<String> command, Consumer<String> shot) {
        // grass pad + clear, and everywhere to stand.
        step.accept(20, () -> server(p -> {
            // Raising base four blocks above the reset point keeps the pad and the cleared air box
            // above the spot where the player stands at the start.
            base = (DevAutoTest.resetPos != null ? DevAutoTest.resetPos : p.blockPosition()).above(4);
            int cx = base.getX(), cy = base.getY(), cz = base.getZ();
            R5AutoTest.run(p, "fill %d %d %d %d %d %d minecraft:grass_block".formatted(cx - 16, cy, cz - 10, cx + 16, cy, cz + 32));
            R5AutoTest.run(p, "fill %d %d %d %d %d %d minecraft:air".formatted(cx - 16, cy + 1, cz - 10, cx + 16, cy + 12, cz + 32));
            // Clearing other mobs within 60 blocks keeps stray entities out of the line-up and the
            // screenshots.
            R5AutoTest.run(p, "kill @e[type=!player,distance=..60]");
            p.setGameMode(GameType.CREATIVE);
            R5AutoTest.run(p, "time set noon");
            R5AutoTest.run(p, "weather clear");
        }));

        // Mai's gone, and her old entity and egg ids resolve to Maki's.
        step.accept(5, () -> server(p -> {
            check("no MAI kind", Arrays.stream(NpcKind.values()).noneMatch(k -> k.name().equals("MAI") || k.id.equals("mai")),
                    NpcKind.values().length);
            var et = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                    .getValue(JJK.id("npc_mai"));
            check("old jjk:npc_mai loads as Maki", et == NpcSetup.type(NpcKind.MAKI), et);
            var egg = net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .getValue(JJK.id("npc_mai_spawn_egg"));
            check("old Mai egg loads as Maki's", egg == net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .getValue(JJK.id("npc_maki_spawn_egg")), egg);
            // An old save's Construction technique becomes Straw Doll.
            var t = new net.minecraft.nbt.CompoundTag();
            var l = new net.minecraft.nbt.ListTag();
            l.add(net.minecraft.nbt.StringTag.valueOf("construction"));
            t.put("techniques", l);
            var pd = SorcererData.fromTag(t);
            check("a saved Construction becomes Straw Doll", pd.techniqueIds().equals(List.of("straw_doll")), pd.techniqueIds());
            // An old mob save drops it instead.
            t.putBoolean("mob", true);
            var md = SorcererData.fromTag(t);
            check("an old Mai NPC just drops it", md.techniqueIds().isEmpty(), md.techniqueIds());
            // A current save (it has lv_scale) keeps Construction.
            t.putInt("lv_scale", 2);
            t.putBoolean("mob", false);
            check("a current save keeps Yorozu's Construction", SorcererData.fromTag(t).techniqueIds()
                    .equals(List.of("construction")), "");
        }));

        // THE BONE-TRAP SWEEP. Every rig ships a geo with ITS OWN part bones, and a missing bone is
        // silently invisible.
        step.accept(5, () -> {
            check("npc_mai files gone", res("geckolib/models/entity/npc_mai.geo.json").isEmpty()
                    && res("textures/entity/npc_mai.png").isEmpty()
                    && res("geckolib/animations/entity/npc_mai.animation.json").isEmpty(), "");
            for (var b : BONES) {
                String geo = res("geckolib/models/entity/" + b[0] + ".geo.json");
                StringBuilder miss = new StringBuilder();
                for (int j = 1; j < b.length; j++)
                    if (!geo.contains("\"" + b[j] + "\"")) miss.append(b[j]).append(' ');
                check(b[0] + " geo has its bones", !geo.isEmpty() && miss.isEmpty(),
                        "len=" + geo.length() + " missing=" + miss);
                String an = res("geckolib/animations/entity/" + b[0] + ".animation.json");
                boolean clips = an.contains("\"idle\"") && an.contains("\"pose\"") && an.contains("\"walk\"")
                        && (b[0].equals("npc_riko") || an.contains("\"special\"")); // Riko has no skill
                check(b[0] + " animations ship", clips, "len=" + an.length());
                // The sorcerer and curse user skins are numbered; check the _3 variant for them.
                boolean skin = b[0].equals("npc_sorcerer") || b[0].equals("npc_curse_user")
                        ? !res("textures/entity/" + b[0] + "_3.png").isEmpty()
                        : !res("textures/entity/" + b[0] + ".png").isEmpty();
                check(b[0] + " skin ships", skin, b[0]);
            }
            // Inumaki's open-mouth face is a separate skin.
            check("inumaki's open-mouth face ships", !res("textures/entity/npc_inumaki_talk2.png").isEmpty(), "");
        });

        // SPAWN THE LINE-UP, every NPC facing the same way.
        step.accept(10, () -> server(p -> {
            var level = p.level();
            for (int i = 0; i < KINDS.length; i++) {
                var n = NpcSetup.type(KINDS[i]).create(level, EntitySpawnReason.COMMAND);
                n.snapTo(x(i), base.getY() + 1, z(i), 0, 0);
                n.setYHeadRot(0);
                n.setYBodyRot(0);
                // With AI off, the NPCs keep the yaw 0 set above, so every shot sees them from a
                // known side.
                n.setNoAi(true);               // held still for the screenshots; animations are triggered by hand
                n.setPersistenceRequired();
                level.addFreshEntity(n);
                IDS[i] = n.getId();
            }
            stand(p, base.getX() + 0.5, 0.6, base.getZ() + 10, 180f, 4f);
        }));
        // First-person view keeps the player model out of every screenshot taken from the stand
        // positions.
        step.accept(5, () -> Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON));
        step.accept(40, () -> {
            int seen = 0;
            for (int i = 0; i < KINDS.length; i++) if (client(i) != null) seen++;
            check("line-ups on the client", seen == KINDS.length, seen + "/" + KINDS.length);
        });

        // THE CAST, 9 to a row: each row shot from the front, the back and a three-quarter angle.
        for (int row = 0; row < 2; row++) {
            final int r = row;
            // The front shot stands 14 blocks past the row on +z and looks back with yaw 180. The
            // back shot stands 8.5 blocks before the row with yaw 0. The three-quarter shot stands
            // off to the +x side with yaw 135.
            step.accept(20, () -> server(p -> stand(p, base.getX() + 0.5, 0.6, base.getZ() + 0.5 + r * 12 + 14, 180f, 4f)));
            step.accept(5, () -> shot.accept("r12_b1_npcC_front" + r));
            step.accept(20, () -> server(p -> stand(p, base.getX() + 0.5, 0.6, base.getZ() + 0.5 + r * 12 - 8.5, 0f, 4f)));
            step.accept(5, () -> shot.accept("r12_b1_npcC_back" + r));
            step.accept(20, () -> server(p -> stand(p, base.getX() + 8.5, 0.8, base.getZ() + 0.5 + r * 12 + 7.5, 135f, 4f)));
            step.accept(5, () -> shot.accept("r12_b1_npcC_34_" + r));
        }
        // THE FACE of every rig, with the camera height adjusted for Panda, Mechamaru and Riko.
        for (int i = 0; i < KINDS.length; i++) {
            final int k = i;
            // The eye height is raised for Panda and Mechamaru and lowered for Riko. The face shot
            // then stands 1.7 blocks in front of each NPC.
            double dy = KINDS[i] == NpcKind.PANDA || KINDS[i] == NpcKind.MECHAMARU ? 0.45
                    : KINDS[i] == NpcKind.RIKO ? -0.15 : 0.10;
            step.accept(20, () -> server(p -> stand(p, x(k), dy, z(k) + 1.7, 180f, 0f)));
            step.accept(5, () -> shot.accept("r12_b1_npcC_face_" + KINDS[k].id));
        }

        // Pull back and up to see the whole cast.
        step.accept(10, () -> server(p -> stand(p, base.getX() + 0.5, 4.0, base.getZ() + 30, 180f, 12f)));
        step.accept(20, () -> {});

        // THE SKILL of every rig, fired at once. Riko has no special and is skipped.
        step.accept(4, () -> server(p -> {
            for (int i = 0; i < KINDS.length; i++) {
                // This looks the NPCs up on the server level, because the animation is triggered
                // there. Any NPC that isn't found is skipped without a failure, and the check
                // below then comes up short.
                if (p.level().getEntity(IDS[i]) instanceof SorcererNpc n && KINDS[i] != NpcKind.RIKO)
                    n.triggerAnim("action", "special");
            }
        }));
        step.accept(8, () -> {
            StringBuilder s = new StringBuilder();
            int playing = 0;
            for (int i = 0; i < KINDS.length; i++) {
                String a = action(client(i));
                if (a.contains("special")) playing++;
                s.append(KINDS[i].id).append('=').append(a).append(' ');
            }
            // The expected count is KINDS.length - 1 because Riko alone is never triggered.
            check("every special plays (Riko has none)", playing == KINDS.length - 1, s);
        });
        step.accept(5, () -> shot.accept("r12_b1_npcC_special"));

        // THE ATTACK of every rig but Panda: the attack swing, fired by hand.
        step.accept(40, () -> {});
        step.accept(4, () -> server(p -> {
            for (int i = 0; i < KINDS.length; i++) {
                if (p.level().getEntity(IDS[i]) instanceof SorcererNpc n && KINDS[i] != NpcKind.PANDA)
                    n.triggerAnim("action", "attack");
            }
        }));
        step.accept(1, () -> {
            int playing = 0;
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < KINDS.length; i++) {
                if (KINDS[i] == NpcKind.PANDA) continue; // not player-shaped: no swing
                String a = action(client(i));
                if (a.contains("attack")) playing++;
                else s.append(KINDS[i].id).append('=').append(a).append(' ');
            }
            // Panda is the one kind excluded, so a full pass is again KINDS.length - 1. Only the
            // models that aren't playing the swing are listed in the detail.
            check("the attack swing plays on every player-shaped model", playing == KINDS.length - 1, playing + " " + s);
        });
        step.accept(5, () -> shot.accept("r12_b1_npcC_attack"));

        // Clean up.
        step.accept(5, () -> server(p -> {
            // Each id is looked up again because any entity may already be gone, and a missing one
            // is skipped.
            for (int id : IDS) if (p.level().getEntity(id) != null) p.level().getEntity(id).discard();
        }));
        step.accept(5, () -> JJK.LOGGER.info("[R12] b1_npcC DONE pass={} fail={}", pass, fail));
    }
}
