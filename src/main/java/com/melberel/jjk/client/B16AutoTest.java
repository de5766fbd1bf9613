/*
 * Scripts an acceptance run for NPC speech: line counts per character, chatter that does not
 * repeat itself, speech bubbles, and call-outs for low health, sensing sukuna and expanding a
 * domain. `plan` hands ordered (count, action) pairs to the caller. Unlike B15, `server` only
 * queues work and returns, so client-side checks depend on the gaps between steps. NPC references
 * are stored in static fields by earlier steps and used by later ones, and some checks are
 * deferred through `Scheduler.later`.
 */
package com.melberel.jjk.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.gui.SpeechBubbles;
import com.melberel.jjk.entity.curse.SpiritKind;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;

/**
 * B16 验收 —— 台词与气泡：
 *
 * <ul>
 * <li>每个会说话的角色都有 20 条左右的台词。</li>
 * <li>闲聊不会连续重复同一句。</li>
 * <li>头顶气泡会显示；低血量、感知宿傩、展开领域时都会喊话。</li>
 * </ul>
 */
public final class B16AutoTest {

    /**
     * Null until the spawn steps run; `megumi` is set only later, at the sukuna step.
     */
    private static com.melberel.jjk.entity.npc.SorcererNpc gojo, yuji, inumaki, megumi;

    /**
     * Queues `r` on the server with `execute` and returns at once; failures inside `r` are logged
     * rather than thrown.
     */
    private static void server(Consumer<ServerPlayer> r) {
        var server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> {
            try {
                r.accept(server.getPlayerList().getPlayers().getFirst());
            } catch (Exception e) {
                JJK.LOGGER.error("[B16] step failed", e);
            }
        });
    }

    private static void check(String what, boolean ok, Object detail) {
        JJK.LOGGER.info("[B16] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
    }

    /**
     * Spawns the kind's entity type at the block containing `at`, with AI off. Yaw, head and body
     * are all set to 180 so the NPC faces north toward a player looking south.
     */
    private static com.melberel.jjk.entity.npc.SorcererNpc npc(ServerLevel level,
                                                              com.melberel.jjk.entity.npc.NpcKind k,
                                                              net.minecraft.world.phys.Vec3 at) {
        var n = com.melberel.jjk.entity.npc.NpcSetup.type(k)
                .spawn(level, net.minecraft.core.BlockPos.containing(at), EntitySpawnReason.COMMAND);
        n.setNoAi(true);
        n.setYRot(180);
        n.yHeadRot = 180;
        n.yBodyRot = 180;
        return n;
    }

    public static void plan(java.util.function.BiConsumer<Integer, Runnable> step,
                     java.util.function.Consumer<String> command,
                     java.util.function.Consumer<String> shot) {
        // Clears every non-player entity so that only the NPCs spawned here are present.
        step.accept(5, () -> command.accept("gamemode creative"));
        step.accept(5, () -> command.accept("time set day"));
        step.accept(5, () -> command.accept("kill @e[type=!player]"));

        step.accept(10, () -> server(p -> {
            // every non-generic npc kind and the listed curses need at least 20 lines
            int few = 0;
            StringBuilder thin = new StringBuilder();
            for (var k : com.melberel.jjk.entity.npc.NpcKind.values()) {
                // Generic kinds are skipped; the four named curses are counted in `few` but not
                // written into the detail.
                if (k.isGeneric()) continue;
                int n = com.melberel.jjk.speech.Speech.linesFor(k.name()).size();
                if (n < 20) { few++; thin.append(k).append('=').append(n).append(' '); }
            }
            for (String c : new String[]{"SUKUNA", "MAHITO", "JOGO", "HANAMI"}) {
                if (com.melberel.jjk.speech.Speech.linesFor(c).size() < 20) few++;
            }
            check("about 20 lines per talking character", few == 0, thin);

            ServerLevel level = p.level();
            // look straight ahead, where the npcs are spawned
            p.connection.teleport(p.getX(), p.getY(), p.getZ(), 0, 0);
            var o = p.position();
            // With the player facing +Z, these offsets put the three NPCs 6–7 blocks ahead: gojo
            // to the left, inumaki to the right.
            gojo = npc(level, com.melberel.jjk.entity.npc.NpcKind.GOJO, o.add(-3, 0, 6));
            yuji = npc(level, com.melberel.jjk.entity.npc.NpcKind.YUJI, o.add(0, 0, 7));
            inumaki = npc(level, com.melberel.jjk.entity.npc.NpcKind.INUMAKI, o.add(3, 0, 6));
        }));
        step.accept(10, () -> server(p -> {
            // chatter 60 times in a row; the same line must never come twice running
            int repeats = 0;
            int last = -1;
            for (int i = 0; i < 60; i++) {
                com.melberel.jjk.speech.Speech.chatter(gojo);
                // If chatter never stores "jjk_say_last", `getIntOr` yields -1, which equals the
                // starting `last` and is counted as a repeat.
                int now = gojo.getPersistentData().getIntOr("jjk_say_last", -1);
                if (now == last) repeats++;
                last = now;
            }
            check("no back-to-back repeats", repeats == 0, repeats);
            // Gives yuji and inumaki a line as well, so that three bubbles can be active at the
            // next check.
            com.melberel.jjk.speech.Speech.chatter(yuji);
            com.melberel.jjk.speech.Speech.chatter(inumaki);
        }));
        // Runs on the client and counts the bubbles it currently shows.
        step.accept(20, () -> check("bubbles are showing", SpeechBubbles.active() >= 3, SpeechBubbles.active()));
        step.accept(5, () -> shot.accept("b16_bubbles"));
        step.accept(80, () -> server(p -> {
            // force the threshold crossing instead of waiting out regen
            yuji.setHealth(yuji.getMaxHealth() * 0.2f);
            yuji.getPersistentData().putBoolean("jjk_say_low", false);
            for (int i = 0; i < 25; i++) com.melberel.jjk.speech.Speech.tick(yuji); // 1.25 s
        }));
        step.accept(5, () -> server(p -> {
            yuji.tickCount = 7;
            com.melberel.jjk.speech.Speech.tick(yuji);
        }));
        // Runs outside `server` and reads the server-side entity's data directly; the flag is
        // expected to be true once the low-health line was said.
        step.accept(20, () -> check("low health gets a line",
                yuji.getPersistentData().getBooleanOr("jjk_say_low", false), ""));

        step.accept(5, () -> server(p -> {
            ServerLevel level = p.level();
            megumi = npc(level, com.melberel.jjk.entity.npc.NpcKind.MEGUMI,
                    p.position().add(6, 0, 8));
            // Removes the marker first, so its reappearance proves a new line was said after this
            // point.
            megumi.getPersistentData().remove("jjk_say_at");
            var s = com.melberel.jjk.registry.ModEntities
                    .spirit(SpiritKind.SUKUNA).create(level, EntitySpawnReason.COMMAND);
            // Places a frozen sukuna 30 blocks along both x and z, about 42 blocks away.
            s.setPos(p.getX() + 30, p.getY(), p.getZ() + 30);
            s.setNoAi(true);
            level.addFreshEntity(s);
            com.melberel.jjk.util.Scheduler.later(60, () ->
                    check("megumi senses sukuna", megumi.getPersistentData().contains("jjk_say_at"), ""));
        }));
        // Empty step that only leaves room for the 60-count scheduled check to log before the
        // screenshot.
        step.accept(120, () -> { /* wait for the scheduled check */ });
        step.accept(5, () -> shot.accept("b16_megumi"));

        step.accept(5, () -> server(p -> {
            command.accept("kill @e[type=jjk:sukuna]");
            com.melberel.jjk.sorcerer.SorcererData d =
                    megumi.getData(com.melberel.jjk.registry.ModAttachments.SORCERER);
            // Unlocks the domain, zeroes its cooldown, refills CE and gives megumi a target before
            // expanding; the call-out is checked 80 later.
            d.setDomainUnlocked(true);
            d.setDomainCooldown(0);
            d.setCe(d.maxCe());
            megumi.setTarget(yuji);
            megumi.getPersistentData().remove("jjk_say_at");
            com.melberel.jjk.domain.DomainManager.tryExpand(megumi, d.technique());
            com.melberel.jjk.util.Scheduler.later(80, () ->
                    check("domain call-out", megumi.getPersistentData().contains("jjk_say_at"), ""));
        }));
        step.accept(120, () -> { /* let the expansion play out */ });
        step.accept(5, () -> shot.accept("b16_domain"));

        // Final cleanup removes every non-player entity, including the NPCs and anything the
        // domain left behind.
        step.accept(200, () -> command.accept("kill @e[type=!player]"));
    }

    private B16AutoTest() {}
}
