/*
 * Queues a scripted balance check for the limitless technique as a chain of delayed steps. Each
 * step either sends a command, takes a labelled shot, reads client-side data, or runs on the
 * integrated server against the first player. The scenarios run in a fixed order: setup, free
 * cancels, flinch interrupts, low-CE and capped max_red, the CE bar, RCT healing, then mob domain
 * limits. Steps share results through the static MARK array, so a later step reads what an earlier
 * one stored. Each check logs PASS or FAIL, and nothing is asserted.
 */
package com.melberel.jjk.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.gui.CeBar;
import com.melberel.jjk.domain.DomainManager;
import com.melberel.jjk.domain.MobDomainLimits;
import com.melberel.jjk.entity.npc.NpcKind;
import com.melberel.jjk.entity.npc.NpcSetup;
import com.melberel.jjk.entity.npc.SorcererNpc;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.sorcerer.SorcererManager;
import com.melberel.jjk.technique.Casting;
import com.melberel.jjk.technique.MoveRef;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;

/** Scripted scenario: charge-free channels, mob-domain limits, the CE-bar cap. */
public final class R6BalAutoTest {

    /**
     * Set by plan before any step is queued; the step helper fails with a NullPointerException if
     * it is called before plan.
     */
    private static BiConsumer<Integer, Runnable> step;

    /**
     * Steps are handed to the sink in call order, so the order of calls in plan is the run order.
     */
    private static void step(int delay, Runnable r) {
        step.accept(delay, r);
    }

    private static void server(Consumer<ServerPlayer> r) {
        // The lambda runs on the server thread through execute, so it reads and writes server-side
        // data rather than the client copy; getFirst throws if no player is connected.
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        server.execute(() -> r.accept(server.getPlayerList().getPlayers().getFirst()));
    }

    private static void log(String fmt, Object... args) {
        JJK.LOGGER.info("[R6Bal] " + fmt, args);
    }

    /**
     * Turns a check into the PASS/FAIL tag at the end of every log line.
     */
    private static String pass(boolean ok) {
        return ok ? "PASS" : "FAIL";
    }

    /**
     * Every move name is resolved under the "limitless" technique id.
     */
    private static MoveRef ref(String move) {
        return new MoveRef("limitless", move);
    }

    private static void press(ServerPlayer p, String move) {
        Casting.press(p, SorcererManager.data(p), ref(move), null);
    }

    /**
     * Puts the player in a known state before a scenario: no charge, no cooldowns or burnout, and
     * infinite CE off before the given CE is set, then syncs the result to the client.
     */
    private static void ready(ServerPlayer p, float ce) {
        SorcererData d = SorcererManager.data(p);
        d.stopCharging();
        d.clearCooldowns();
        d.setBurnout(0);
        d.setInfiniteCe(false);
        d.setCe(ce);
        SorcererManager.sync(p);
    }

    /** Values sampled between steps and compared in later ones; reused by each scenario. */
    private static final float[] MARK = new float[4];
    /** NPCs spawned for the mob-domain scenario. */
    private static final List<Mob> MOBS = new ArrayList<>();

    /**
     * Only queues steps and runs none of them; command takes command text without a slash and shot
     * takes a label.
     */
    public static void plan(BiConsumer<Integer, Runnable> stepSink, Consumer<String> command,
                            Consumer<String> shot) {
        step = stepSink;

        // ── setup ───────────────────────────────────────────────────────
        step(5, () -> command.accept("jjk technique @s limitless"));
        step(5, () -> command.accept("jjk level @s 40"));
        step(5, () -> command.accept("gamemode survival @s"));
        // Flight is turned off both in the sorcerer data and in the vanilla abilities, and
        // onUpdateAbilities pushes the change to the client.
        step(5, () -> server(p -> {
            SorcererManager.data(p).setFlightEnabled(false);
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
        }));
        step(20, () -> command.accept("effect clear @s regeneration"));

        // ── (2) charge-free channels: blue at 200 CE never drains the bar ─
        step(2, () -> server(p -> {
            ready(p, 200f);
            // Baseline CE for the next check.
            MARK[0] = SorcererManager.data(p).ce();
            press(p, "blue");
        }));
        // An empty step only waits, here for 15 ticks.
        step(15, () -> {});
        step(2, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            // Passes when a charge is still active and CE is within 0.01 of the baseline, e.g. 200
            // before and at least 199.99 after.
            log("charge-free: charging='{}' ce before {} after 15 ticks {} -> {}",
                    d.charging(), MARK[0], d.ce(),
                    pass(!d.charging().isEmpty() && d.ce() >= MARK[0] - 0.01f));
            MARK[1] = d.ce();
            // Sampled before the cancel so the log shows a cost was pending; the pass needs it
            // above zero.
            MARK[2] = Casting.pendingChargeCost(d); // cost the current charge would take
            press(p, "blue"); // a second press cancels and must cost nothing
            // CE before minus CE after; for a free cancel this is about 0, and the pass also needs
            // no charge and no blue cooldown.
            float paid = MARK[1] - d.ce();
            log("tap-cancel: pending {} paid {} charging='{}' cd {} -> {}",
                    MARK[2], paid, d.charging(), d.cooldown("limitless/blue"),
                    pass(MARK[2] > 0f && d.charging().isEmpty()
                            && Math.abs(paid) < 0.01f && d.cooldown("limitless/blue") == 0));
        }));

        // ── (3) flinch-free: an interrupt while charging costs nothing and sets no cooldown ─
        step(10, () -> server(p -> {
            ready(p, 300f);
            // six_eyes is added alongside limitless before purple is pressed.
            SorcererManager.data(p).setTechniques(List.of("limitless", "six_eyes"));
            MARK[0] = SorcererManager.data(p).ce();
            press(p, "purple");
        }));
        step(25, () -> {});
        step(2, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            // Read before interrupting, because the charge state after the interrupt no longer
            // says whether one was running.
            boolean was = !d.charging().isEmpty();
            boolean flinched = Casting.interrupt(p, true);
            // Allows up to 2 CE of drift, e.g. 300 before passes at 298 or more, and needs no
            // purple cooldown.
            log("flinch-free: was charging {} flinched {} ce before {} after {} cd {} -> {}",
                    was, flinched, MARK[0], d.ce(), d.cooldown("limitless/purple"),
                    pass(was && flinched && d.ce() >= MARK[0] - 2f && d.cooldown("limitless/purple") == 0));
        }));

        // ── (5) max_red can't start at low CE; (6) capped charge ────────
        step(10, () -> server(p -> {
            // Resets the list to limitless alone so six_eyes from the previous scenario does not
            // carry over.
            SorcererManager.data(p).setTechniques(List.of("limitless"));
            ready(p, 40f);
            press(p, "max_red");
            SorcererData d = SorcererManager.data(p);
            // Passes when no charge started and CE is still at least 39.9 of the 40, meaning
            // nothing was spent.
            log("cant-start: ce 40, max_red full {} -> charging='{}' ce {} -> {}",
                    Casting.fullCost(d, ref("max_red").technique(), ref("max_red").resolve()),
                    d.charging(), d.ce(), pass(d.charging().isEmpty() && d.ce() >= 39.9f));
        }));
        step(10, () -> server(p -> {
            ready(p, 150f);
            press(p, "max_red"); // can start
            log("capped: started charging='{}'", SorcererManager.data(p).charging());
        }));
        // Waits 8 ticks into the charge; the polling below then covers ticks 8 to 25.
        step(8, () -> {});
        // Poll each tick: the charge must fire on its own before the bar empties.
        MARK[3] = -1f;
        // MARK[3] is set to -1 at plan time, before any step runs, and means "not fired yet";
        // there are 18 one-tick polls.
        for (int i = 0; i < 18; i++) {
            final int n = i;
            step(1, () -> server(p -> {
                SorcererData d = SorcererManager.data(p);
                // After the first poll sees the charge end, the rest return at once, so the result
                // is logged only once.
                if (MARK[3] >= 0f) return;
                log("capped t+{}: charging='{}' ticks {} ce {} pending {} cd {}",
                        8 + n, d.charging(), d.chargeTicks(), Math.round(d.ce()),
                        Math.round(Casting.pendingChargeCost(d)), d.cooldown("limitless/max_red"));
                // An empty charge means it fired by itself; the pass needs a max_red cooldown and
                // 0 ≤ CE < 10 out of the starting 150.
                if (d.charging().isEmpty()) {
                    MARK[3] = d.ce();
                    log("capped result: fired before full (max 40 ticks), cooldown {} ce left {} -> {}",
                            d.cooldown("limitless/max_red"), d.ce(),
                            pass(d.cooldown("limitless/max_red") > 0 && d.ce() < 10f && d.ce() >= 0f));
                }
            }));
        }

        // ── (1) CE-bar cap ────────────────────────────────────────────────
        step(60, () -> server(p -> {
            // 60% of max CE, so the bar starts below full.
            ready(p, SorcererManager.data(p).maxCe() * 0.6f);
        }));
        step(10, () -> server(p -> {
            SorcererManager.data(p).setTechniques(List.of("limitless", "six_eyes"));
            press(p, "purple");
        }));
        step(30, () -> shot.accept("r6bal_cebar_pending"));
        step(2, () -> { // still charging: the bar must stay shown
            // Reads the client player's attachment, not the server copy, so the values match what
            // CeBar draws from.
            SorcererData d = (SorcererData) Minecraft.getInstance().player.getData(ModAttachments.SORCERER);
            // Passes only when blend is exactly 1.0 while purple is charging.
            log("cebar not-full while charging: blend {} ce {}/{} pending {} -> {}",
                    CeBar.blend(), Math.round(d.ce()), Math.round(d.maxCe()),
                    Math.round(Casting.pendingChargeCost(d)), pass(CeBar.blend() == 1.0f));
        });
        step(2, () -> server(p -> {
            Casting.interrupt(p, true); // stop the charge
            SorcererData d = SorcererManager.data(p);
            // Drops CE to 10% of max so the refill is still climbing 100 ticks later.
            d.setCe(d.maxCe() * 0.1f); // drop CE so the refill visibly climbs
            SorcererManager.sync(p);
        }));
        step(100, () -> {}); // 5 s of refill
        step(2, () -> {
            SorcererData d = (SorcererData) Minecraft.getInstance().player.getData(ModAttachments.SORCERER);
            // Passes when CE is still more than 0.5 below max and the bar stays fully shown.
            log("cebar 5 s later, still not full: blend {} ce {}/{} -> {}",
                    CeBar.blend(), Math.round(d.ce()), Math.round(d.maxCe()),
                    pass(d.ce() < d.maxCe() - 0.5f && CeBar.blend() == 1.0f));
        });
        step(1, () -> shot.accept("r6bal_cebar_refilling")); // bar sits visibly below full
        step(30, () -> server(p -> { // fill the bar
            SorcererData d = SorcererManager.data(p);
            d.setCe(d.maxCe());
            SorcererManager.sync(p);
        }));
        // Passes only when blend has reached exactly 0 after CE was set to max.
        step(2, () -> log("cebar 1.5 s after full: blend {} -> {}", CeBar.blend(), pass(CeBar.blend() == 0.0f)));
        step(1, () -> shot.accept("r6bal_cebar_full"));

        // ── RCT — toggle, heal, drain ────────────────────────────────────
        step(5, () -> server(p -> {
            ready(p, 300f);
            p.setHealth(6f);
            // Written as the literal 300, which matches the CE that ready just set.
            MARK[0] = 300f;
            MARK[1] = p.getHealth();
            press(p, "rct"); // healing on
            log("rct: on={} ", SorcererManager.data(p).rctActive());
        }));
        // Ten logs 4 ticks apart cover the 40 ticks named in the summary.
        for (int i = 0; i < 10; i++) {
            step(4, () -> server(p -> {
                SorcererData d = SorcererManager.data(p);
                log("rct tick: age {} hp {}/{} ce {} rctActive {} toggled {}",
                        d.age, p.getHealth(), p.getMaxHealth(), d.ce(),
                        d.rctActive(), d.toggled("limitless/rct"));
            }));
        }
        step(1, () -> server(p -> {
            SorcererData d = SorcererManager.data(p);
            // Health change over 2 gives hearts, and the max with 0.01 avoids dividing by zero;
            // e.g. 120 CE spent over 8 HP is 4 hearts, so 30 per heart. The pass looks only at
            // spent ≥ 120.
            float spent = MARK[0] - d.ce();
            log("rct 40 ticks: spent {} CE, healed {} HP ({} CE per heart) -> {}",
                    spent, p.getHealth() - MARK[1],
                    Math.round(spent / Math.max(0.01f, (p.getHealth() - MARK[1]) / 2f)),
                    pass(spent >= 120f));
            press(p, "rct"); // toggle off
        }));

        // ── (4) mob domains: global concurrent cap + 2-min per-player gap ─
        step(10, () -> server(p -> {
            // Limits are reset before spawning so earlier domain use does not decide these checks.
            MobDomainLimits.reset(); // start from clean limits
            ServerLevel level = p.level();
            for (int i = 0; i < 2; i++) {
                SorcererNpc npc = (SorcererNpc) NpcSetup.type(NpcKind.GOJO)
                        .create(level, EntitySpawnReason.COMMAND);
                // The two NPCs stand 8 and 12 blocks along x and 6 along z from the player.
                npc.snapTo(p.getX() + 8 + i * 4, p.getY(), p.getZ() + 6, 0f, 0f);
                // With AI off and persistence required, the NPCs stay put and do not despawn, so
                // they act only through the calls below.
                npc.setNoAi(true);
                npc.setPersistenceRequired();
                level.addFreshEntity(npc);
                MOBS.add(npc);
            }
        }));
        step(20, () -> server(p -> {
            Mob a = MOBS.get(0), b = MOBS.get(1);
            SorcererData da = (SorcererData) a.getData(ModAttachments.SORCERER);
            SorcererData db = (SorcererData) b.getData(ModAttachments.SORCERER);
            log("mob domains: unlocked a={} b={} techniques {}",
                    da.domainUnlocked(), db.domainUnlocked(), da.techniqueIds());
            // Domains are unlocked directly on the data, so the checks do not depend on how the
            // NPC was set up.
            da.setDomainUnlocked(true);
            db.setDomainUnlocked(true);
            boolean first = DomainManager.tryExpand(a, null);
            log("mob domain A opens: {} (A's cooldown now {} s) -> {}",
                    first, da.domainCooldown() / 20, pass(first && da.domainCooldown() >= 10795));
            boolean second = DomainManager.tryExpand(b, null);
            // Passes only when B's expansion is refused while A's domain is open.
            log("mob domain B while A is open near the player: {} -> {}", second, pass(!second));
        }));
        step(60, () -> server(p -> {
            Mob a = MOBS.get(0), b = MOBS.get(1);
            // Closes A only if a domain is still registered for it.
            DomainManager.Domain dom = DomainManager.domainOf(a);
            if (dom != null) DomainManager.close(dom);
            // Clear B's own cooldown so only the shared limits can block it.
            ((SorcererData) b.getData(ModAttachments.SORCERER)).setDomainCooldown(0);
        }));
        step(60, () -> server(p -> {
            Mob a = MOBS.get(0), b = MOBS.get(1);
            // Passes only when B is refused, even though its own cooldown was zeroed in the last
            // step.
            boolean again = DomainManager.tryExpand(b, null);
            log("mob domain B right after A closed (2-min per-player gap): {} -> {}", again, pass(!again));
            ((SorcererData) a.getData(ModAttachments.SORCERER)).setDomainCooldown(0);
            // After the reset, and with A's cooldown zeroed, A's expansion should succeed.
            MobDomainLimits.reset();
            boolean fresh = DomainManager.tryExpand(a, null);
            log("mob domain A after a full reset: {} -> {}", fresh, pass(fresh));
            DomainManager.Domain dom = DomainManager.domainOf(a);
            if (dom != null) DomainManager.close(dom);
        }));
        step(60, () -> server(p -> {
            Mob a = MOBS.get(0);
            ((SorcererData) a.getData(ModAttachments.SORCERER)).setDomainCooldown(0);
            // Passes only on refusal after A's data cooldown was zeroed, so that refusal must come
            // from state outside SorcererData.
            boolean own = DomainManager.tryExpand(a, null);
            log("mob domain A with its data cooldown wiped: {} -> {}", own, pass(!own));
            // Discards and clears the NPCs so MOBS starts empty for the next use.
            MOBS.forEach(Entity::discard);
            MOBS.clear();
        }));
        step(40, () -> command.accept("jjk cooldowns @s")); // scenario end
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private R6BalAutoTest() {}
}
