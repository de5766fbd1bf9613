/*
 * Runs a queued plan of self-test steps from the client tick once a single-player world has been
 * joined. tick does nothing unless JJK.AUTOTEST is set, and hands each tick to RelCfgMpTest when
 * its role is set. Otherwise, after 80 ticks in the world, it puts the player back at spawn
 * through the integrated server and asks plan to fill STEPS for the mode. From then on each tick
 * first clears or times out any open gate, then spends one tick of the wait left by the last step,
 * then polls one step, runs it and takes its delay as the new wait. gate and serverGate are called
 * from inside steps; serverGate's poll runs on the server thread and sets a flag that the
 * client-side gate reads. All state is static and started is never cleared, so a plan is queued at
 * most once per game session.
 */
package com.melberel.jjk.client;

import com.melberel.jjk.JJK;
import com.melberel.jjk.armor.client.ArmorAutoTest;
import com.melberel.jjk.client.anim.AnimAutoTest;
import com.melberel.jjk.client.curse.CurseAutoTest;
import com.melberel.jjk.client.curse.R11ArtAutoTest;
import com.melberel.jjk.client.fx.FxAutoTest;
import com.melberel.jjk.client.fx.HandFlamesAutoTest;
import com.melberel.jjk.client.fx.R11FxAutoTest;
import com.melberel.jjk.client.imbue.R8ItemsAutoTest;
import com.melberel.jjk.client.misc.R11MiscAutoTest;
import com.melberel.jjk.client.npc.FactionAutoTest;
import com.melberel.jjk.client.npc.NpcAutoTest;
import com.melberel.jjk.client.r10.BlackFlashAutoTest;
import com.melberel.jjk.client.r10.CommandsAutoTest;
import com.melberel.jjk.client.r10.CursesAutoTest;
import com.melberel.jjk.client.r10.DomainCoreAutoTest;
import com.melberel.jjk.client.r10.FingerBearerAutoTest;
import com.melberel.jjk.client.r10.FreezeFrameAutoTest;
import com.melberel.jjk.client.r10.NpcWaterAutoTest;
import com.melberel.jjk.client.r10.NueAutoTest;
import com.melberel.jjk.client.r10.PerfAutoTest;
import com.melberel.jjk.client.r10.ProgressionAutoTest;
import com.melberel.jjk.client.r10.R10LimitlessAutoTest;
import com.melberel.jjk.client.r10.R10ShutterDoorsAutoTest;
import com.melberel.jjk.client.r10.StabilityAutoTest;
import com.melberel.jjk.client.r10.TaijutsuAutoTest;
import com.melberel.jjk.client.r10.TenShadowsAutoTest;
import com.melberel.jjk.client.r10.VeilsAutoTest;
import com.melberel.jjk.client.r10.WeaponsAutoTest;
import com.melberel.jjk.client.r12.AnimB3AutoTest;
import com.melberel.jjk.client.r12.AnimCAutoTest;
import com.melberel.jjk.client.r12.B1NpcAAutoTest;
import com.melberel.jjk.client.r12.B1NpcBAutoTest;
import com.melberel.jjk.client.r12.B1NpcCAutoTest;
import com.melberel.jjk.client.r12.B2ArmorAutoTest;
import com.melberel.jjk.client.r12.B4HudAutoTest;
import com.melberel.jjk.client.r12.B4IconsAutoTest;
import com.melberel.jjk.client.r12.B4MiscAutoTest;
import com.melberel.jjk.client.r12.BossAAutoTest;
import com.melberel.jjk.client.r12.CursesModelsAutoTest;
import com.melberel.jjk.client.r12.FirstPersonModAutoTest;
import com.melberel.jjk.client.r12.FxPolishAutoTest;
import com.melberel.jjk.client.r12.NewCursesAutoTest;
import com.melberel.jjk.client.r12.NewNpcsAAutoTest;
import com.melberel.jjk.client.r12.NewNpcsBAutoTest;
import com.melberel.jjk.client.r12.TechAnimsAutoTest;
import com.melberel.jjk.client.r12.TitleAutoTest;
import com.melberel.jjk.client.r12.UmibozuAutoTest;
import com.melberel.jjk.client.r13.AnimeAllAutoTest;
import com.melberel.jjk.client.r13.AnimeFxAutoTest;
import com.melberel.jjk.client.r13.AnimeTech2AutoTest;
import com.melberel.jjk.client.r13.AnimeTech3AutoTest;
import com.melberel.jjk.client.r13.AnimeTechAutoTest;
import com.melberel.jjk.client.r13.B13DomAutoTest;
import com.melberel.jjk.client.r13.B13FinalAutoTest;
import com.melberel.jjk.client.r13.B13FxAutoTest;
import com.melberel.jjk.client.r13.B13ItemsAutoTest;
import com.melberel.jjk.client.r13.B13NpcAutoTest;
import com.melberel.jjk.client.r13.B13TechAAutoTest;
import com.melberel.jjk.client.r13.B13TechBAutoTest;
import com.melberel.jjk.client.r13.B13WorldAutoTest;
import com.melberel.jjk.client.r13.B14BloodAutoTest;
import com.melberel.jjk.client.r13.B14CharsAutoTest;
import com.melberel.jjk.client.r13.B14CityAutoTest;
import com.melberel.jjk.client.r13.B14Colony2AutoTest;
import com.melberel.jjk.client.r13.B14Colony3AutoTest;
import com.melberel.jjk.client.r13.B14ColperfAutoTest;
import com.melberel.jjk.client.r13.B14ExtraAutoTest;
import com.melberel.jjk.client.r13.B14FxaAutoTest;
import com.melberel.jjk.client.r13.B14FxbAutoTest;
import com.melberel.jjk.client.r13.B14FxcAutoTest;
import com.melberel.jjk.client.r13.B14GraniteAutoTest;
import com.melberel.jjk.client.r13.B14HiguAutoTest;
import com.melberel.jjk.client.r13.B14MeiAutoTest;
import com.melberel.jjk.client.r13.B14MiscAutoTest;
import com.melberel.jjk.client.r13.B14RantaAutoTest;
import com.melberel.jjk.client.r13.B14SmashAutoTest;
import com.melberel.jjk.client.r13.B14TweakAutoTest;
import com.melberel.jjk.client.r13.B15AngelAutoTest;
import com.melberel.jjk.client.r13.B15NpcAutoTest;
import com.melberel.jjk.client.r13.B15UiAutoTest;
import com.melberel.jjk.client.r13.B16ArmourAutoTest;
import com.melberel.jjk.client.r13.B16BloodAutoTest;
import com.melberel.jjk.client.r13.B16ColonyAutoTest;
import com.melberel.jjk.client.r13.B16CombatAutoTest;
import com.melberel.jjk.client.r13.B16DomAutoTest;
import com.melberel.jjk.client.r13.B16FxuiAutoTest;
import com.melberel.jjk.client.r13.B16NewtechAutoTest;
import com.melberel.jjk.client.r13.B16ProgAutoTest;
import com.melberel.jjk.client.r13.B16RadioAutoTest;
import com.melberel.jjk.client.r13.B16SocialAutoTest;
import com.melberel.jjk.client.r13.B16SrvAutoTest;
import com.melberel.jjk.client.r13.B16TechAAutoTest;
import com.melberel.jjk.client.r13.B16TechBAutoTest;
import com.melberel.jjk.client.r13.B16WorldAutoTest;
import com.melberel.jjk.client.r13.B17CursesAutoTest;
import com.melberel.jjk.client.r13.B18DomAutoTest;
import com.melberel.jjk.client.r13.B18FinishAutoTest;
import com.melberel.jjk.client.r13.B18ItemsAutoTest;
import com.melberel.jjk.client.r13.B18TechlogicAutoTest;
import com.melberel.jjk.client.r13.B18TechvisAutoTest;
import com.melberel.jjk.client.r13.B18UiAutoTest;
import com.melberel.jjk.client.r13.B18WorldAutoTest;
import com.melberel.jjk.client.r13.B19AnimeCoreAutoTest;
import com.melberel.jjk.client.r13.B19AnimeTechAutoTest;
import com.melberel.jjk.client.r13.B19CombatAutoTest;
import com.melberel.jjk.client.r13.B19CursesAutoTest;
import com.melberel.jjk.client.r13.B19DefaultVfxAutoTest;
import com.melberel.jjk.client.r13.B19FugaBloodAutoTest;
import com.melberel.jjk.client.r13.B19SystemsAutoTest;
import com.melberel.jjk.client.r13.B19TechsAutoTest;
import com.melberel.jjk.client.r13.B19UiAutoTest;
import com.melberel.jjk.client.r13.B19WorldAutoTest;
import com.melberel.jjk.client.r13.B20AuraAutoTest;
import com.melberel.jjk.client.r13.B20InnateAutoTest;
import com.melberel.jjk.client.r13.B20PerfAutoTest;
import com.melberel.jjk.client.r13.B20TechAutoTest;
import com.melberel.jjk.client.r13.B5MiscAutoTest;
import com.melberel.jjk.client.r13.B7VowsAutoTest;
import com.melberel.jjk.client.r13.B7ZoneAutoTest;
import com.melberel.jjk.client.r13.B8CursesAutoTest;
import com.melberel.jjk.client.r13.B8LimitlessAutoTest;
import com.melberel.jjk.client.r13.B8MiscAutoTest;
import com.melberel.jjk.client.r13.B8NewAutoTest;
import com.melberel.jjk.client.r13.B9NpcAutoTest;
import com.melberel.jjk.client.r13.B9SocialAutoTest;
import com.melberel.jjk.client.r13.B9WClansAutoTest;
import com.melberel.jjk.client.r13.B9WHousesAutoTest;
import com.melberel.jjk.client.r13.B9WShibuyaAutoTest;
import com.melberel.jjk.client.r13.B9WWoodAutoTest;
import com.melberel.jjk.client.r13.B9WorldAutoTest;
import com.melberel.jjk.client.r13.C9FixAutoTest;
import com.melberel.jjk.client.r13.CopyRikaAutoTest;
import com.melberel.jjk.client.r13.D10DomainsAutoTest;
import com.melberel.jjk.client.r13.D10TechAutoTest;
import com.melberel.jjk.client.r13.D10UiAutoTest;
import com.melberel.jjk.client.r13.DomG2AutoTest;
import com.melberel.jjk.client.r13.F10BalanceAutoTest;
import com.melberel.jjk.client.r13.F11LooseAutoTest;
import com.melberel.jjk.client.r13.F12BasketAutoTest;
import com.melberel.jjk.client.r13.G1DomainsAutoTest;
import com.melberel.jjk.client.r13.G3DomainsAutoTest;
import com.melberel.jjk.client.r13.G4DomainsAutoTest;
import com.melberel.jjk.client.r13.GradesAutoTest;
import com.melberel.jjk.client.r13.InventoryCurseAutoTest;
import com.melberel.jjk.client.r13.LoreKoganeAutoTest;
import com.melberel.jjk.client.r13.RelCfgAutoTest;
import com.melberel.jjk.client.r13.RelCfgMpTest;
import com.melberel.jjk.client.r13.ShadowsB8AutoTest;
import com.melberel.jjk.client.r13.TechCAutoTest;
import com.melberel.jjk.compat.BcAutoTest;
import com.melberel.jjk.compat.BcToolsAutoTest;
import com.melberel.jjk.compat.CompatAutoTest;
import com.melberel.jjk.compat.CrAutoTest;
import com.melberel.jjk.domain.client.DomainAutoTest;
import com.melberel.jjk.domain.client.DomainR11AutoTest;
import com.melberel.jjk.econ.client.EconAutoTest;
import com.melberel.jjk.entity.boss.client.EndBossAutoTest;
import com.melberel.jjk.entity.curse.client.ArrivalAutoTest;
import com.melberel.jjk.prison.client.PrisonAutoTest;
import com.melberel.jjk.sorcerer.client.ProgAutoTest;
import com.melberel.jjk.technique.client.RangeAutoTest;
import com.melberel.jjk.technique.copy.client.RikaAutoTest;
import com.melberel.jjk.technique.cursemanipulation.client.CaptureAutoTest;
import com.melberel.jjk.technique.cursemanipulation.client.GetoStockAutoTest;
import com.melberel.jjk.technique.iceformation.client.UraumeAutoTest;
import com.melberel.jjk.technique.shrine.client.TechBAutoTest;
import com.melberel.jjk.util.Scheduler;
import com.melberel.jjk.world.client.WorldAutoTest;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Drives the in-game self-tests from the client in single player; a no-op unless launched with
 * {@code -Djjk.autotest=true}. {@code -Djjk.autotest.mode=<mode>} names the test plan to run, and
 * text after a {@code :} is that test's filter (for example {@code capture:odds,seal} or
 * {@code r13b13_dom:vis}). With {@code -Djjk.mptest=A|B} the two-client {@link RelCfgMpTest} runs
 * instead, and the {@code infinity} mode is driven by {@link InfinityAutoTest} on its own.
 *
 * <p>The plan queues {@code (delay, action)} steps; one step runs per client tick, and its delay
 * is the wait before the next one. A step may hold the queue with {@link #gate} or
 * {@link #serverGate}.
 */
public final class DevAutoTest {

    /**
     * One queued entry: the action to run, and how many client ticks to skip after it before the
     * next entry is polled.
     */
    private record Step(int delay, Runnable action) {}

    /** The mode as given, or null when none is set. */
    @Nullable
    private static final String MODE = System.getProperty("jjk.autotest.mode");
    /**
     * Also read by reflection ({@code G4DomainsAutoTest.dropRest}), which relies on the name and
     * on each entry's {@code action()} accessor.
     */
    private static final Deque<Step> STEPS = new ArrayDeque<>();
    /**
     * Set once the 80-tick wait has passed and the plan is queued; nothing in this class clears
     * it, so plan runs at most once per session.
     */
    private static boolean started;
    /**
     * Client ticks still to skip before the next step; set from the delay of the step just run and
     * counted down by one per tick.
     */
    private static int wait;
    /**
     * Client ticks counted while in a single-player world before the plan starts; it stops being
     * read once started is set.
     */
    private static int joined;

    /** While set, the queue waits until it holds or {@link #gateLeft} runs out. */
    @Nullable
    private static volatile BooleanSupplier gate;
    /**
     * Failing checks the open gate may still take; when it reaches zero the gate is dropped and
     * the queue goes on.
     */
    private static int gateLeft;

    /**
     * The block the player was put back on before the plan was queued: the surface at the world
     * spawn, so repeated runs build their stages at the same place. Null until then.
     */
    @Nullable
    public static volatile BlockPos resetPos;
    /** While true the pause menu is left open; otherwise it is closed as soon as it shows. */
    public static boolean keepPause;

    /** Called every client tick from {@link JJKClient}. */
    public static void tick() {
        // Off unless JJK.AUTOTEST is true, so a normal launch pays one field read per client tick.
        if (!JJK.AUTOTEST) return;
        Minecraft mc = Minecraft.getInstance();
        // The two-client test keys on its own property and keeps its own schedule.
        if (RelCfgMpTest.ROLE != null) {
            RelCfgMpTest.tick(mc);
            return;
        }
        // No mode means no plan, and the infinity mode is driven elsewhere, so this class stays
        // idle for both. Checking here also means plan never sees a null MODE.
        if (MODE == null || MODE.equals("infinity")) return;
        // Every server-side step goes through the integrated server, so only single player runs.
        if (mc.player == null || mc.level == null || mc.getSingleplayerServer() == null) return;
        // joined only advances while a player, a client level and an integrated server all exist,
        // so time on menus or on a remote server does not count toward the 80 ticks.
        if (!started) {
            // Waits 80 ticks after joining, so world loading and chunk sending settle before the
            // first step.
            if (++joined < 80) return;
            // Set before reset and plan run, so if plan throws, the next tick does not queue it
            // again.
            started = true;
            // Dropping focus would pause the game and stall the run.
            mc.options.pauseOnLostFocus = false;
            // reset is handed to the server on this tick, while the first step of the plan runs no
            // sooner than the next tick.
            reset();
            // An unknown mode leaves STEPS empty, so every later tick polls nothing and returns.
            if (!plan()) JJK.LOGGER.warn("[AutoTest] no test plan for mode {}", MODE);
            // Returning here pushes the first step to a later tick: the 80th counted tick queues
            // the plan and the 81st runs step one.
            return;
        }
        // Checked on every tick, not once, since losing focus or a step can open the pause menu
        // again at any time; keepPause lets a step leave it showing.
        if (!keepPause && mc.gui.screen() instanceof PauseScreen) mc.gui.setScreen(null);
        // Read once into a local so the check and the clearing below act on one value, even though
        // serverGate's poll reads the field from the server thread and a step may replace it.
        BooleanSupplier g = gate;
        // Timeout count: gate(c, 3) gives three failing ticks, gateLeft going 2, 1, 0, and on the
        // third the gate is dropped; a maxTicks of zero or less drops it after a single failing
        // check.
        if (g != null) {
            // A gate that holds is cleared, and the same tick goes straight on to the wait and the
            // next step.
            if (holds(g)) {
                gate = null;
            } else if (--gateLeft <= 0) {
                // The run goes on; the check after the gate is what records the failure.
                JJK.LOGGER.info("[AutoTest] gate timed out, going on");
                // After a timeout the same tick goes on to the wait and the next step, just as
                // after a gate that held.
                gate = null;
            } else {
                // While a gate neither holds nor times out the tick stops here, before the wait,
                // so the delay of the step that opened the gate only starts counting once the gate
                // is gone.
                return;
            }
        }
        // Delay arithmetic: a step with delay 20 run on tick T leaves wait at 20, ticks T+1 to
        // T+20 each spend one, and the next step runs on T+21; with delay 0 the next step runs on
        // tick T+1.
        if (wait > 0) { wait--; return; }
        // step appends at the tail and poll takes from the head, so steps run in the order plan
        // queued them; an empty queue just returns, which is how a finished run idles.
        Step s = STEPS.poll();
        if (s == null) return;
        // A failing step is logged and the queue carries on; its delay still applies.
        try { s.action().run(); } catch (Exception e) {
            // Only Exception and its subclasses are caught here; the stack trace goes to the log
            // and the step counts as done.
            JJK.LOGGER.error("[AutoTest] step failed", e);
        }
        // Applied even when the action threw, and a gate the action opened before throwing stays
        // in place, so the steps after it still wait for that gate.
        wait = s.delay();
    }

    /**
     * Holds the queue until {@code cond} is true or {@code maxTicks} client ticks pass. Called from
     * a step, so the steps after it wait for the gate.
     */
    public static void gate(BooleanSupplier cond, int maxTicks) {
        // A new gate replaces any gate still open, and its count starts over. The step that calls
        // this has already passed the gate check for its tick, so the gate is first tested on the
        // next tick.
        gateLeft = maxTicks;
        gate = cond;
    }

    /**
     * {@link #gate} on a condition tested on the server thread against the integrated server's
     * player, once a server tick until it holds or the gate is gone.
     */
    public static void serverGate(Predicate<ServerPlayer> cond, int maxTicks) {
        // Set by the server-thread poll and read through the client-side gate; the atomic carries
        // the value between the two threads.
        AtomicBoolean held = new AtomicBoolean();
        // A new supplier object for each call: the poll compares gate with it by identity, to tell
        // whether its own gate is still the open one.
        BooleanSupplier mine = held::get;
        gate(mine, maxTicks);
        // The poll outlasts the gate's own limit, so the gate's timeout is what ends a slow
        // condition; a released gate stops the poll.
        R5AutoTest.server(p -> Scheduler.repeat(maxTicks * 3, t -> {
            // A gate cleared on the client, by holding, timing out or being replaced by another
            // gate call, ends this poll, since gate is then null or some other supplier; this
            // branch returns false to stop, while the other branches return true to poll again.
            if (gate != mine) return false;
            try {
                // Tested against the first player in the server's list. Example: serverGate(c,
                // 100) gives the client gate 100 failing ticks and the poll up to 300 server
                // ticks, so with both sides ticking together the client timeout ends a slow
                // condition first.
                if (!cond.test(p.level().getServer().getPlayerList().getPlayers().getFirst())) return true;
            } catch (RuntimeException e) {
                // A throwing check, such as getFirst on an empty player list, counts as not yet
                // held, and polling goes on.
                return true;
            }
            // Once set the flag stays true; the client clears the gate on its next tick, and the
            // poll stops here.
            held.set(true);
            return false;
        }));
    }

    /** A condition that throws (on something not there yet) counts as not holding. */
    private static boolean holds(BooleanSupplier cond) {
        // Only RuntimeException is caught, so a condition reading an entity or block that does not
        // exist yet just keeps the gate closed until it does or the gate times out.
        try { return cond.getAsBoolean(); } catch (RuntimeException e) { return false; }
    }

    /**
     * Puts the player back on the surface at the overworld spawn, at rest and at full health, and
     * records that block as {@link #resetPos}. Runs on the server, before the plan is queued.
     */
    private static void reset() {
        // The work is passed to the integrated server along with its player, so the teleport and
        // health changes are made on the server side.
        R5AutoTest.server(p -> {
            ServerLevel level = p.level().getServer().overworld();
            // The first free position above the highest motion-blocking block in the spawn column,
            // with leaves skipped, so the player lands on the ground and not on a tree top or
            // inside terrain.
            BlockPos at = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    level.getRespawnData().pos());
            // The half-block offsets put the player in the middle of that column; yaw and pitch
            // are kept as they were.
            p.teleportTo(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, Set.of(),
                    p.getYRot(), p.getXRot(), true);
            // Velocity and fall distance are cleared, so motion or a fall from before the reset
            // does not carry into the first step.
            p.setDeltaMovement(Vec3.ZERO);
            p.resetFallDistance();
            // Full health, so damage left from earlier play does not affect the checks that
            // follow.
            p.setHealth(p.getMaxHealth());
            // The block position is stored, not the exact teleport point, so tests can lay out
            // stages relative to a whole block.
            resetPos = at;
        });
    }

    /** Steps run in the order they are added; the delay is in client ticks after the action. */
    private static void step(int delayAfter, Runnable action) {
        // delayAfter counts the client ticks skipped after this action runs, before the next step
        // is polled, not before this one.
        STEPS.add(new Step(delayAfter, action));
    }

    /** Runs the command on the integrated server as the player and waits for it. */
    private static void command(String cmd) {
        // Plans receive this as their command consumer; it acts when it is called, so calling it
        // inside a step ties the command to that step's turn in the queue.
        R5AutoTest.server(p -> R5AutoTest.run(p, cmd));
    }

    /** Saves the current frame as {@code screenshots/jjk_<name>.png}. */
    private static void shot(String name) {
        Minecraft mc = Minecraft.getInstance();
        // The file name is jjk_ plus the given name; the callback ignores the message it is passed
        // and logs only that name.
        Screenshot.grab(mc.gameDirectory, "jjk_" + name + ".png", mc.gameRenderer.mainRenderTarget(), 1,
                msg -> JJK.LOGGER.info("[AutoTest] saved {}", name));
    }

    /**
     * Queues the plan the mode names; false for an unknown mode. The names are the tests' own: the
     * round and the tag of their DONE line ({@code r13b6_g1}), the class name ({@code b12}), or the
     * mode the test reads itself ({@code world}, {@code capture}, {@code techB}, {@code r11range},
     * {@code endboss}). A test class is only loaded when its mode is picked.
     */
    private static boolean plan() {
        // Method references adapted to the three functional types that the plan methods take, so
        // tests can queue steps, run commands and take shots without reaching the private methods
        // here.
        BiConsumer<Integer, Runnable> step = DevAutoTest::step;
        Consumer<String> command = DevAutoTest::command;
        Consumer<String> shot = DevAutoTest::shot;
        // Splitting the mode: capture:odds,seal gives colon 7, sub odds,seal and name capture; a
        // mode with no colon gets an empty sub and keeps the whole mode as its name.
        int colon = MODE.indexOf(':');
        // The two prefix checks come before the colon split: r13b6_g3tides has no colon, so sub is
        // empty and the name becomes r13b6_g3, and a colon after one of those two prefixes is
        // still ignored for the name.
        String sub = colon < 0 ? "" : MODE.substring(colon + 1);
        // These two take their filter as a suffix on the mode (r13b6_g3tides,
        // r13b19_anime_tech_fire_aura) and read it from the whole mode.
        String name = MODE.startsWith("r13b6_g3") ? "r13b6_g3"
                : MODE.startsWith("r13b19_anime_tech") ? "r13b19_anime_tech"
                : colon < 0 ? MODE : MODE.substring(0, colon);
        // resetPos is logged as it stands at this moment, from the client thread.
        JJK.LOGGER.info("[AutoTest] mode {} from {}", MODE, resetPos);
        // A name must match a case exactly, letter case included (r12b1_bossA, techB); anything
        // else falls to default.
        switch (name) {
            case "anim" -> AnimAutoTest.plan(step, command, shot);
            case "armor" -> ArmorAutoTest.plan(step, command, shot);
            case "arrival" -> ArrivalAutoTest.plan(step, command, shot);
            case "b1" -> B1AutoTest.plan(step, command, shot);
            case "b2" -> B2AutoTest.plan(step, command, shot);
            case "b3" -> B3AutoTest.plan(step, command, shot);
            case "b4" -> B4AutoTest.plan(step, command, shot);
            case "b5" -> B5AutoTest.plan(step, command, shot);
            case "b6" -> B6AutoTest.plan(step, command, shot);
            // b6 and b6_grips share one test class; the grips mode calls its own entry point,
            // planGrips.
            case "b6_grips" -> B6AutoTest.planGrips(step, command, shot);
            case "b7" -> B7AutoTest.plan(step, command, shot);
            case "b8" -> B8AutoTest.plan(step, command, shot);
            case "b9" -> B9AutoTest.plan(step, command, shot);
            case "b10" -> B10AutoTest.plan(step, command, shot);
            case "b11" -> B11AutoTest.plan(step, command, shot);
            case "b12" -> B12AutoTest.plan(step, command, shot);
            case "b13" -> B13AutoTest.plan(step, command, shot);
            case "b15" -> B15AutoTest.plan(step, command, shot);
            case "b16" -> B16AutoTest.plan(step, command, shot);
            case "b17" -> B17AutoTest.plan(step, command, shot);
            case "b19" -> B19AutoTest.plan(step, command, shot);
            case "b20" -> B20AutoTest.plan(step, command, shot);
            case "bc" -> BcAutoTest.plan(step, command, shot);
            case "bctools" -> BcToolsAutoTest.plan(step, command, shot);
            // bctools_flails calls flails on the same class as bctools.
            case "bctools_flails" -> BcToolsAutoTest.flails(step, command, shot);
            case "capture" -> CaptureAutoTest.plan(step, command, shot);
            case "compat" -> CompatAutoTest.plan(step, command, shot);
            case "cr" -> CrAutoTest.plan(step, command, shot);
            case "curse" -> CurseAutoTest.plan(step, command, shot);
            // The domain tests take the text after the colon as their filter; most other cases
            // ignore sub.
            case "domain" -> DomainAutoTest.plan(sub, step, command, shot);
            case "domainr11" -> DomainR11AutoTest.plan(sub, step, command, shot);
            case "econ" -> EconAutoTest.plan(step, command, shot);
            case "endboss" -> EndBossAutoTest.plan(step, command, shot);
            case "faction" -> FactionAutoTest.plan(step, command, shot);
            case "fx" -> FxAutoTest.plan(step, command, shot);
            case "getostock" -> GetoStockAutoTest.plan(step, command, shot);
            case "handflames" -> HandFlamesAutoTest.plan(step, command, shot);
            case "heavenly" -> HeavenlyAutoTest.plan(step, command, shot);
            case "infinityshield" -> InfinityShieldAutoTest.plan(step, command, shot);
            case "limitlessr11" -> LimitlessR11AutoTest.plan(step, command, shot);
            case "npc" -> NpcAutoTest.plan(step, command, shot);
            case "prison" -> PrisonAutoTest.plan(step, command, shot);
            case "prog" -> ProgAutoTest.plan(step, command, shot);
            case "promo" -> {
                // promo with no filter runs the whole plan; promo:x,y hands the array [x, y] to
                // retakes.
                if (sub.isEmpty()) PromoAutoTest.plan(step, command, shot);
                else PromoAutoTest.retakes(step, command, shot, sub.split(","));
            }
            case "r2" -> R2AutoTest.plan(step, command, shot);
            case "r3" -> R3AutoTest.plan(step, command, shot);
            // r3_zoo calls zoo on the same class as r3.
            case "r3_zoo" -> R3AutoTest.zoo(step, command, shot);
            case "r4" -> R4AutoTest.plan(step, command, shot);
            case "r5" -> R5AutoTest.plan(step, command, shot);
            case "r6" -> R6AutoTest.plan(step, command, shot);
            case "r6bal" -> R6BalAutoTest.plan(step, command, shot);
            // r6fixes also takes its filter from sub.
            case "r6fixes" -> R6FixesAutoTest.plan(sub, step, command, shot);
            case "r8items" -> R8ItemsAutoTest.plan(step, command, shot);
            case "r9" -> R9AutoTest.plan(step, command, shot);
            case "r10blackflash" -> BlackFlashAutoTest.plan(step, command, shot);
            case "r10commands" -> CommandsAutoTest.plan(step, command, shot);
            case "r10curses" -> CursesAutoTest.plan(step, command, shot);
            case "r10domaincore" -> DomainCoreAutoTest.plan(step, command, shot);
            case "r10fingerbearer" -> FingerBearerAutoTest.plan(step, command, shot);
            case "r10freezeframe" -> FreezeFrameAutoTest.plan(step, command, shot);
            case "r10limitless" -> R10LimitlessAutoTest.plan(step, command, shot);
            case "r10npcwater" -> NpcWaterAutoTest.plan(step, command, shot);
            case "r10nue" -> NueAutoTest.plan(step, command, shot);
            case "r10perf" -> PerfAutoTest.plan(step, command, shot);
            case "r10progression" -> ProgressionAutoTest.plan(step, command, shot);
            case "r10shutterdoors" -> R10ShutterDoorsAutoTest.plan(step, command, shot);
            case "r10stability" -> StabilityAutoTest.plan(step, command, shot);
            case "r10taijutsu" -> TaijutsuAutoTest.plan(step, command, shot);
            case "r10tenshadows" -> TenShadowsAutoTest.plan(step, command, shot);
            case "r10veils" -> VeilsAutoTest.plan(step, command, shot);
            case "r10weapons" -> WeaponsAutoTest.plan(step, command, shot);
            case "r11art" -> R11ArtAutoTest.plan(step, command, shot);
            case "r11fx" -> R11FxAutoTest.plan(step, command, shot);
            case "r11misc" -> R11MiscAutoTest.plan(step, command, shot);
            case "r11range" -> RangeAutoTest.plan(step, command, shot);
            case "r12b1_bossA" -> BossAAutoTest.plan(step, command, shot);
            case "r12b1_curses" -> CursesModelsAutoTest.plan(step, command, shot);
            case "r12b1_newA" -> NewNpcsAAutoTest.plan(step, command, shot);
            case "r12b1_newB" -> NewNpcsBAutoTest.plan(step, command, shot);
            case "r12b1_newcurses" -> NewCursesAutoTest.plan(step, command, shot);
            case "r12b1_npcA" -> B1NpcAAutoTest.plan(step, command, shot);
            case "r12b1_npcB" -> B1NpcBAutoTest.plan(step, command, shot);
            case "r12b1_npcC" -> B1NpcCAutoTest.plan(step, command, shot);
            case "r12b1_umibozu" -> UmibozuAutoTest.plan(step, command, shot);
            case "r12b2_armor" -> B2ArmorAutoTest.plan(step, command, shot);
            case "r12b3_animA" -> TechAnimsAutoTest.plan(step, command, shot);
            case "r12b3_animB" -> AnimB3AutoTest.plan(step, command, shot);
            case "r12b3_animC" -> AnimCAutoTest.plan(step, command, shot);
            case "r12b3_fp" -> FirstPersonModAutoTest.plan(step, command, shot);
            case "r12b4_fx" -> FxPolishAutoTest.plan(step, command, shot);
            case "r12b4_hud" -> B4HudAutoTest.plan(step, command, shot);
            case "r12b4_icons" -> B4IconsAutoTest.plan(step, command, shot);
            case "r12b4_misc" -> B4MiscAutoTest.plan(step, command, shot);
            case "r12b4_title" -> TitleAutoTest.plan(step, command, shot);
            case "r13anime_fx" -> AnimeFxAutoTest.plan(step, command, shot);
            case "r13anime_tech" -> AnimeTechAutoTest.plan(step, command, shot);
            case "r13anime_tech2" -> AnimeTech2AutoTest.plan(step, command, shot);
            case "r13anime_tech3" -> AnimeTech3AutoTest.plan(step, command, shot);
            // r13anime_tech3_b calls planB on the same class as r13anime_tech3.
            case "r13anime_tech3_b" -> AnimeTech3AutoTest.planB(step, command, shot);
            case "r13b5_ic" -> InventoryCurseAutoTest.plan(step, command, shot);
            case "r13b5_misc" -> B5MiscAutoTest.plan(step, command, shot);
            case "r13b6_g1" -> G1DomainsAutoTest.plan(step, command, shot);
            case "r13b6_g2" -> DomG2AutoTest.plan(step, command, shot);
            case "r13b6_g3" -> {
                // The G3 test receives the whole mode, suffix included, through only before its
                // plan is queued; r13b6_g3tides reaches it unchanged.
                G3DomainsAutoTest.only(MODE);
                G3DomainsAutoTest.plan(step, command, shot);
            }
            case "r13b6_g4" -> G4DomainsAutoTest.plan(step, command, shot);
            case "r13b7_grades" -> GradesAutoTest.plan(step, command, shot);
            case "r13b7_vows" -> B7VowsAutoTest.plan(step, command, shot);
            case "r13b7_zone" -> B7ZoneAutoTest.plan(step, command, shot);
            case "r13b8_copyrika" -> CopyRikaAutoTest.plan(step, command, shot);
            case "r13b8_curses" -> B8CursesAutoTest.plan(step, command, shot);
            case "r13b8_limitless" -> B8LimitlessAutoTest.plan(step, command, shot);
            case "r13b8_misc" -> B8MiscAutoTest.plan(step, command, shot);
            case "r13b8_new" -> B8NewAutoTest.plan(step, command, shot);
            case "r13b8_shadows" -> ShadowsB8AutoTest.plan(step, command, shot);
            case "r13b9_books" -> LoreKoganeAutoTest.plan(step, command, shot);
            case "r13b9_npc" -> B9NpcAutoTest.plan(step, command, shot);
            case "r13b9_social" -> B9SocialAutoTest.plan(step, command, shot);
            case "r13b9_world" -> B9WorldAutoTest.plan(step, command, shot);
            case "r13b9w_clans" -> B9WClansAutoTest.plan(step, command, shot);
            case "r13b9w_houses" -> B9WHousesAutoTest.plan(step, command, shot);
            case "r13b9w_shibuya" -> B9WShibuyaAutoTest.plan(step, command, shot);
            case "r13b9w_wood" -> B9WWoodAutoTest.plan(step, command, shot);
            case "r13b13_dom" -> {
                // Same pattern with a colon filter: r13b13_dom:vis lands here as r13b13_dom, and
                // the test receives the whole string.
                B13DomAutoTest.only(MODE);
                B13DomAutoTest.plan(step, command, shot);
            }
            case "r13b13_final" -> B13FinalAutoTest.plan(step, command, shot);
            // B13ItemsAutoTest serves three modes: planFp here, plan for r13b13_items and planJei
            // for r13b13_jei.
            case "r13b13_fp" -> B13ItemsAutoTest.planFp(step, command, shot);
            case "r13b13_fx" -> B13FxAutoTest.plan(step, command, shot);
            case "r13b13_items" -> B13ItemsAutoTest.plan(step, command, shot);
            case "r13b13_jei" -> B13ItemsAutoTest.planJei(step, command, shot);
            case "r13b13_npc" -> B13NpcAutoTest.plan(step, command, shot);
            case "r13b13_world" -> B13WorldAutoTest.plan(step, command, shot);
            case "r13b14_blood" -> B14BloodAutoTest.plan(step, command, shot);
            case "r13b14_chars" -> B14CharsAutoTest.plan(step, command, shot);
            case "r13b14_city" -> B14CityAutoTest.plan(step, command, shot);
            case "r13b14_colony2" -> B14Colony2AutoTest.plan(step, command, shot);
            case "r13b14_colony3" -> B14Colony3AutoTest.plan(step, command, shot);
            case "r13b14_colperf" -> B14ColperfAutoTest.plan(step, command, shot);
            case "r13b14_extra" -> B14ExtraAutoTest.plan(step, command, shot);
            case "r13b14_fxa" -> B14FxaAutoTest.plan(step, command, shot);
            case "r13b14_fxb" -> B14FxbAutoTest.plan(step, command, shot);
            case "r13b14_fxc" -> B14FxcAutoTest.plan(step, command, shot);
            case "r13b14_granite" -> B14GraniteAutoTest.plan(step, command, shot);
            case "r13b14_higu" -> B14HiguAutoTest.plan(step, command, shot);
            case "r13b14_mei" -> B14MeiAutoTest.plan(step, command, shot);
            case "r13b14_misc" -> B14MiscAutoTest.plan(step, command, shot);
            case "r13b14_ranta" -> B14RantaAutoTest.plan(step, command, shot);
            case "r13b14_smash" -> B14SmashAutoTest.plan(step, command, shot);
            case "r13b14_tweak" -> B14TweakAutoTest.plan(step, command, shot);
            case "r13b15_angel" -> B15AngelAutoTest.plan(step, command, shot);
            case "r13b15_npc" -> B15NpcAutoTest.plan(step, command, shot);
            case "r13b15_ui" -> B15UiAutoTest.plan(step, command, shot);
            case "r13b16_armour" -> B16ArmourAutoTest.plan(step, command, shot);
            case "r13b16_blood" -> B16BloodAutoTest.plan(step, command, shot);
            case "r13b16_colony" -> B16ColonyAutoTest.plan(step, command, shot);
            case "r13b16_combat" -> B16CombatAutoTest.plan(step, command, shot);
            case "r13b16_domain" -> B16DomAutoTest.plan(step, command, shot);
            case "r13b16_fxui" -> B16FxuiAutoTest.plan(step, command, shot);
            case "r13b16_newtech" -> B16NewtechAutoTest.plan(step, command, shot);
            case "r13b16_prog" -> B16ProgAutoTest.plan(step, command, shot);
            case "r13b16_radio" -> B16RadioAutoTest.plan(step, command, shot);
            case "r13b16_social" -> B16SocialAutoTest.plan(step, command, shot);
            // social2 calls plan2 on the same class as social; techB2 further down does the same
            // for techB.
            case "r13b16_social2" -> B16SocialAutoTest.plan2(step, command, shot);
            case "r13b16_srv" -> B16SrvAutoTest.plan(step, command, shot);
            case "r13b16_techA" -> B16TechAAutoTest.plan(step, command, shot);
            case "r13b16_techB" -> B16TechBAutoTest.plan(step, command, shot);
            case "r13b16_techB2" -> B16TechBAutoTest.plan2(step, command, shot);
            case "r13b16_world" -> B16WorldAutoTest.plan(step, command, shot);
            case "r13b17_curses" -> B17CursesAutoTest.plan(step, command, shot);
            case "r13b18_anime" -> AnimeAllAutoTest.plan(step, command, shot);
            case "r13b18_domain" -> B18DomAutoTest.plan(step, command, shot);
            case "r13b18_finish" -> B18FinishAutoTest.plan(step, command, shot);
            case "r13b18_items" -> B18ItemsAutoTest.plan(step, command, shot);
            case "r13b18_techlogic" -> B18TechlogicAutoTest.plan(step, command, shot);
            case "r13b18_techvis" -> B18TechvisAutoTest.plan(step, command, shot);
            case "r13b18_ui" -> B18UiAutoTest.plan(step, command, shot);
            case "r13b18_world" -> B18WorldAutoTest.plan(step, command, shot);
            case "r13b19_anime_core" -> B19AnimeCoreAutoTest.plan(step, command, shot);
            // Passed the whole mode, so r13b19_anime_tech_fire_aura reaches the test with its
            // suffix.
            case "r13b19_anime_tech" -> B19AnimeTechAutoTest.plan(step, command, shot, MODE);
            case "r13b19_combat" -> B19CombatAutoTest.plan(step, command, shot);
            // Only a filter of exactly curses picks the narrower plan; any other filter, or none,
            // runs the full one.
            case "r13b19_curses" -> {
                // ":curses" keeps to the curse checks, without the removal and raid sections.
                if (sub.equals("curses")) B19CursesAutoTest.plan(step, command, shot, false);
                else B19CursesAutoTest.plan(step, command, shot);
            }
            case "r13b19_default_vfx" -> B19DefaultVfxAutoTest.plan(step, command, shot);
            // The default_vfx names are matched whole, so r13b19_default_vfx_quick picks planQuick
            // and not the plain plan.
            case "r13b19_default_vfx_families" -> B19DefaultVfxAutoTest.planFamilies(step, command, shot);
            case "r13b19_default_vfx_flames" -> B19DefaultVfxAutoTest.planFlames(step, command, shot);
            case "r13b19_default_vfx_gallery" -> B19DefaultVfxAutoTest.planGallery(step, command, shot);
            case "r13b19_default_vfx_quick" -> B19DefaultVfxAutoTest.planQuick(step, command, shot);
            case "r13b19_default_vfx_tech" -> B19DefaultVfxAutoTest.planTech(step, command, shot);
            // Both flags come from contains, so :fuga,blood runs both halves and a filter naming
            // neither passes false twice; this branch takes no command consumer.
            case "r13b19_fuga_blood" -> {
                // ":fuga" or ":blood" runs that half only.
                if (sub.isEmpty()) B19FugaBloodAutoTest.plan(step, command, shot);
                else B19FugaBloodAutoTest.plan(step, shot, sub.contains("fuga"), sub.contains("blood"));
            }
            case "r13b19_systems" -> B19SystemsAutoTest.plan(step, command, shot);
            case "r13b19_techs" -> B19TechsAutoTest.plan(step, command, shot);
            case "r13b19_techs_v2" -> B19TechsAutoTest.planV2(step, command, shot);
            case "r13b19_ui" -> B19UiAutoTest.plan(step, command, shot);
            // r13b19_ui_base calls base on the same class as r13b19_ui.
            case "r13b19_ui_base" -> B19UiAutoTest.base(step, command, shot);
            case "r13b19_world" -> B19WorldAutoTest.plan(step, command, shot);
            case "r13b20_aura" -> B20AuraAutoTest.plan(step, command, shot);
            case "r13b20_innate" -> B20InnateAutoTest.plan(step, command, shot);
            case "r13b20_perf" -> B20PerfAutoTest.plan(step, command, shot);
            case "r13b20_tech" -> B20TechAutoTest.plan(step, command, shot);
            case "r13c9_fix" -> C9FixAutoTest.plan(step, command, shot);
            case "r13combat" -> R13CombatAutoTest.plan(step, command, shot);
            case "r13d10_domains" -> D10DomainsAutoTest.plan(step, command, shot);
            case "r13d10_tech" -> D10TechAutoTest.plan(step, command, shot);
            case "r13d10_ui" -> D10UiAutoTest.plan(step, command, shot);
            case "r13f10_balance" -> F10BalanceAutoTest.plan(step, command, shot);
            // The _all modes call planAll on the same class as their plain mode.
            case "r13f10_balance_all" -> F10BalanceAutoTest.planAll(step, command, shot);
            case "r13f11_loose" -> F11LooseAutoTest.plan(step, command, shot);
            case "r13f11_loose_all" -> F11LooseAutoTest.planAll(step, command, shot);
            case "r13f12_basket" -> F12BasketAutoTest.plan(step, command, shot);
            case "r13rel_cfg" -> RelCfgAutoTest.plan(step, command, shot);
            case "r13tech_a" -> B13TechAAutoTest.plan(step, command, shot);
            case "r13tech_b" -> B13TechBAutoTest.plan(step, command, shot);
            case "r13tech_c" -> TechCAutoTest.plan(step, command, shot);
            case "r13ui" -> R13UiAutoTest.plan(step, command, shot);
            case "rika" -> RikaAutoTest.plan(step, command, shot);
            case "techB" -> TechBAutoTest.plan(step, command, shot);
            case "uraume" -> UraumeAutoTest.plan(step, command, shot);
            case "world" -> WorldAutoTest.plan(step, command, shot);
            // Unknown name: nothing is queued and tick logs the warning; nothing retries, because
            // started is already set.
            default -> {
                return false;
            }
        }
        // Any matched case counts as a plan, however many steps it queued.
        return true;
    }
}
