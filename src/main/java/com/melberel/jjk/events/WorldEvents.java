package com.melberel.jjk.events;

import com.melberel.jjk.JJK;
import com.melberel.jjk.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Wires the Open-World Events system: the trigger loop (which event fires, near whom, and when) and
 * the network channel of the atmosphere.
 *
 * <p>The loop rolls once per player every {@code minMinutes..maxMinutes} of game time; each roll only
 * fires with the configured chance, and never for a player who already has an event running. Each
 * roll goes through the per-event weighted table in {@link EventKind}, skipping entries disabled in
 * the config, and the hostile ones when the world has monster spawning off or peaceful difficulty
 * active.
 */
public final class WorldEvents {
	private WorldEvents() {
	}

	private static final List<RunningEvent> ACTIVE = new ArrayList<>();
	/** Per player: the tick of their next roll. */
	private static final Map<UUID, Long> NEXT_ROLL = new HashMap<>();
	private static long lastDuskDay = -1;

	public static void init(IEventBus modBus) {
		EventSounds.init();
		modBus.addListener(WorldEvents::onPayloads);

		var bus = NeoForge.EVENT_BUS;
		bus.addListener(WorldEvents::onServerTick);
		bus.addListener((ServerStoppedEvent e) -> reset());
		bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> NEXT_ROLL.remove(e.getEntity().getUUID()));
		bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> NightOfCurses.sync(e.getEntity()));
		bus.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> NightOfCurses.sync(e.getEntity()));
		bus.addListener(WanderingSorcerer::onInteract);
		bus.addListener(SorcererDuel::onIncomingDamage);
	}

	private static void onPayloads(RegisterPayloadHandlersEvent event) {
		event.registrar("jjk-events-1").playToClient(SkyPayload.TYPE, SkyPayload.CODEC);
	}

	public static List<RunningEvent> active() {
		return ACTIVE;
	}

	// ------------------------------------------------------------------ starting

	/** Starts one event near the player. May return null. */
	@Nullable
	public static RunningEvent start(EventKind kind, ServerPlayer player) {
		var running = kind.start(player);
		if (running != null) {
			ACTIVE.add(running);
			JJK.devLog("[Events] started {} for {}", running.describe(), player.getName().getString());
		} else {
			JJK.devLog("[Events] {} could not start near {} (no room)", kind.id, player.getName().getString());
		}
		return running;
	}

	/** Force-stops every running event. */
	public static void stopAll() {
		// Events are finished from a copy, then the list is cleared in one go.
		for (var e : new ArrayList<>(ACTIVE)) {
			e.finish(false);
		}
		ACTIVE.clear();
	}

	// ------------------------------------------------------------------ ticking

	private static void reset() {
		ACTIVE.clear();
		NEXT_ROLL.clear();
		lastDuskDay = -1;
	}

	/** Hostile spawns are only allowed when the world itself spawns monsters and isn't peaceful. */
	public static boolean hostileAllowed(ServerLevel level) {
		return level.getDifficulty() != Difficulty.PEACEFUL
				&& level.getGameRules().get(GameRules.SPAWN_MOBS)
				&& level.getGameRules().get(GameRules.SPAWN_MONSTERS);
	}

	private static boolean busy(ServerPlayer p) {
		for (var e : ACTIVE) {
			if (p.getUUID().equals(e.playerId()) && !e.finished()) {
				return true;
			}
		}
		return false;
	}

	private static void onServerTick(ServerTickEvent.Post event) {
		Guard.accept("WorldEvents.onServerTick", event, ev -> {
			var server = ev.getServer();

			// A copy is iterated because a tick may finish events or start new ones through
			// ACTIVE.
			for (var e : new ArrayList<>(ACTIVE)) {
				e.tickEvent();
			}
			// Finished events are pruned after ticking, so an event finished this tick still got
			// its final tick.
			ACTIVE.removeIf(RunningEvent::finished);

			// everything below is gated and throttled; check once every second is plenty
			if (server.getTickCount() % 20 != 0) {
				return;
			}
			var overworld = server.getLevel(Level.OVERWORLD);
			if (overworld != null) {
				duskCheck(overworld);
			}
			if (!EventConfig.get(EventConfig.ENABLED, true)) {
				return;
			}
			long now = server.getTickCount();
			var r = overworld == null ? RandomSource.create() : overworld.getRandom();

			for (var player : server.getPlayerList().getPlayers()) {
				var next = NEXT_ROLL.get(player.getUUID());
				if (next == null) {
					// A player seen for the first time waits a full interval before the first
					// roll.
					NEXT_ROLL.put(player.getUUID(), now + interval(r));
					continue;
				}
				if (now < next) {
					continue;
				}
				// The next roll is scheduled before the checks, so a spectator, a busy player or a
				// failed chance still waits a full interval.
				NEXT_ROLL.put(player.getUUID(), now + interval(r));
				if (player.isSpectator() || player.level().dimension() != Level.OVERWORLD || busy(player)) {
					continue;
				}
				if (r.nextDouble() >= EventConfig.get(EventConfig.CHANCE, 0.4D)) {
					continue;
				}
				var kind = pick(player.level(), r);
				if (kind != null) {
					start(kind, player);
				}
			}
		});
	}

	private static long interval(RandomSource r) {
		int lo = EventConfig.get(EventConfig.MIN_MINUTES, 4);
		// hi is clamped to at least lo so a misconfigured range gives a fixed interval instead of
		// a negative spread.
		int hi = Math.max(lo, EventConfig.get(EventConfig.MAX_MINUTES, 9));
		// Minutes to ticks at 20 per second; with the defaults 4..9, intervals fall between 4800
		// and 10800 ticks.
		return lo * 20L * 60L + (long) (r.nextDouble() * (hi - lo) * 20.0 * 60.0);
	}

	@Nullable
	private static EventKind pick(ServerLevel level, RandomSource r) {
		boolean hostile = hostileAllowed(level);
		boolean mobs = level.getGameRules().get(GameRules.SPAWN_MOBS);
		int total = 0;
		List<EventKind> pool = new ArrayList<>();
		for (var kind : EventKind.values()) {
			// With mob spawning off, every kind is skipped, not only the hostile ones, so no event
			// fires.
			if (kind.weight <= 0 || !EventConfig.enabled(kind) || !mobs) {
				continue;
			}
			if (kind.hostile && !hostile) {
				continue;
			}
			pool.add(kind);
			total += kind.weight;
		}
		if (total == 0) {
			return null;
		}
		// Weighted pick: with weights 3, 1 and a roll of 3 in 0..3, subtracting 3 leaves 0 and
		// then subtracting 1 gives -1, so the second kind wins.
		int roll = r.nextInt(total);
		for (var kind : pool) {
			roll -= kind.weight;
			if (roll < 0) {
				return kind;
			}
		}
		return null;
	}

	/** Once per day, rolls for the Night of Curses at dusk. */
	private static void duskCheck(ServerLevel level) {
		long time = level.getOverworldClockTime();
		// A day is 24000 ticks; the day number keeps dusk to one roll per day.
		long day = time / 24000L;
		long t = time % 24000L;
		// dusk is taken as ticks 12600..13400 of the day cycle
		if (t < 12600 || t > 13400 || day == lastDuskDay) {
			return;
		}
		// The day is marked before the other checks, so a disabled or blocked night does not get a
		// retry later that dusk.
		lastDuskDay = day;
		if (!EventConfig.enabled(EventKind.NIGHT_OF_CURSES) || !hostileAllowed(level) || NightOfCurses.running(level)) {
			return;
		}
		if (level.getRandom().nextDouble() < EventConfig.get(EventConfig.NIGHT_OF_CURSES_CHANCE, 0.06D)) {
			// The night is tied to the first overworld player; with nobody there nothing starts,
			// yet the day's roll is already spent.
			var any = level.players().isEmpty() ? null : level.players().getFirst();
			if (any != null) {
				start(EventKind.NIGHT_OF_CURSES, any);
			}
		}
	}
}
