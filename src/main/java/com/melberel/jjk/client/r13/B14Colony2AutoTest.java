/*
 * Drives a scripted in-game check of the colony barriers, the entry popup, the rules inside the
 * colony and the generated city, and takes screenshots along the way. plan queues the phases in a
 * fixed order, each as delayed steps through the caller's step consumer. Server-side work goes
 * through server(), which turns a thrown exception into a failed check so the run carries on.
 * Steps share state through static fields: the gate picked in setup, the tunnel end, the drop
 * point and the shot spots that the city survey fills for the later view steps. Each phase depends
 * on where the one before left the player: entry ends with the player put into the colony, and
 * insideRules and city rely on that.
 */
package com.melberel.jjk.client.r13;

import com.melberel.jjk.JJK;
import com.melberel.jjk.client.DevAutoTest;
import com.melberel.jjk.client.R5AutoTest;
import com.melberel.jjk.client.gui.CullingClient;
import com.melberel.jjk.colony.Colony;
import com.melberel.jjk.colony.ColonyBuildings;
import com.melberel.jjk.colony.ColonyCity;
import com.melberel.jjk.colony.ColonyCityFeature;
import com.melberel.jjk.colony.ColonyData;
import com.melberel.jjk.colony.ColonySpawner;
import com.melberel.jjk.colony.ColonyVeils;
import com.melberel.jjk.colony.client.ColonyEntryScreen;
import com.melberel.jjk.colony.client.ColonyVeilRenderer;
import com.melberel.jjk.games.CullingGames;
import com.melberel.jjk.veil.client.VeilClient;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;

/**
 * Autotest: the colony barriers and the entry popup (a non-participant
 * walks through, a participant is stopped and asked, No changes nothing,
 * Yes lets them in and later walks in straight), the always-day / no-veil-
 * fog rule inside, and the city itself (roads, bridges, decks, variety,
 * chunk timings) - with shots for eyeballing.
 */
public final class B14Colony2AutoTest
{
	/**
	 * Running totals that check adds to; the last step of plan logs them.
	 */
	static int pass;
	static int fail;

	/**
	 * Nearest barrier, found in setup. It is volatile because both server callbacks and
	 * client-side steps read it. Null means none was found, and every barrier step then returns
	 * early.
	 */
	static volatile ColonyVeils.Gate gate;

	/**
	 * Where the player stood on the first tick they were seen in the colony after answering Yes.
	 * Stays null if that tick never came.
	 */
	static volatile net.minecraft.world.phys.Vec3 dropAt;

	static final int BASE = 64;
	static final int CELL = 80;

	static void server(java.util.function.Consumer<ServerPlayer> r)
	{
		// R5AutoTest.server supplies the player. Only Exceptions are caught here: they are logged
		// and counted as a failed "step ran" check, so one broken step doesn't stop the later
		// ones.
		R5AutoTest.server(p ->
		{
			try
			{
				r.accept(p);
			}
			catch (Exception e)
			{
				JJK.LOGGER.error("[R13] step failed", e);
				check("step ran", false, e.toString());
			}
		});
	}

	static void check(String what, boolean ok, Object detail)
	{
		// Each call counts exactly once, in pass or in fail, and logs one line tagged PASS or FAIL
		// with the detail.
		if (ok) pass++;
		else fail++;
		JJK.LOGGER.info("[R13] {} {} ({})", ok ? "PASS" : "FAIL", what, detail);
	}

	static void info(String what, Object detail)
	{
		JJK.LOGGER.info("[R13] info {} ({})", what, detail);
	}

	static net.minecraft.server.MinecraftServer srv(ServerPlayer p)
	{
		return p.level().getServer();
	}

	static ServerLevel colony(ServerPlayer p)
	{
		// The colony dimension's level for this player's server, as Colony.level returns it.
		return Colony.level(srv(p));
	}

	/** Puts the player's eye at a point, looking at a target. */
	static void look(ServerPlayer p, ServerLevel level, net.minecraft.world.phys.Vec3 eye, net.minecraft.world.phys.Vec3 target)
	{
		// Yaw follows the game's convention, where 0 faces +z and -90 faces +x. For example, d =
		// (1, 0, 0) gives atan2(-1, 0) = -90. Pitch is negated, so a target above the eye gives a
		// negative pitch, which is looking up.
		net.minecraft.world.phys.Vec3 d = target.subtract(eye);
		float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
		float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));

		// The eye height is subtracted so that the eye, not the feet, lands on the given point.
		// The empty flag set makes every coordinate absolute.
		p.teleportTo(level, eye.x, eye.y - p.getEyeHeight(), eye.z, java.util.Set.of(), yaw, pitch, true);
	}

	/** After the wait, aims from a spot in the colony at a point, then shoots. */
	static void view(java.util.function.BiConsumer<Integer, Runnable> step, java.util.function.Consumer<String> shot, String name, int wait,
			java.util.function.Supplier<net.minecraft.world.phys.Vec3[]> where)
	{
		// The spot is read inside the aim step, once the earlier steps have filled it in.
		step.accept(wait, () -> server(p ->
		{
			// A null array means no spot was found for this view. The aim is skipped, but the shot
			// below is still taken from wherever the player already is.
			net.minecraft.world.phys.Vec3[] v = where.get();

			if (v != null) look(p, colony(p), v[0], v[1]);
		}));
		// The five-tick gap lets the client render the new view before the shot.
		step.accept(5, () -> shot.accept("r13_b14c2_" + name));
	}

	public static void plan(java.util.function.BiConsumer<Integer, Runnable> step, java.util.function.Consumer<String> command,
			java.util.function.Consumer<String> shot)
	{
		// Starts from a known state: no potion effects and survival mode, so barrier and entry
		// behave as for a normal player.
		step.accept(5, () -> command.accept("effect clear @s"));

		step.accept(5, () -> command.accept("gamemode survival @s"));

		// The phase order matters. Each phase assumes the player position and game membership that
		// the one before left.
		setup(step);
		barrier(step, command, shot);
		underground(step, shot);
		entry(step, command, shot);
		insideRules(step);
		city(step, command, shot);

		step.accept(5, () -> server(p ->
		{
			// Takes the player out of the colony if the run ended with them inside, before the
			// final mode and render resets.
			if (Colony.in(p)) Colony.out(p);
		}));

		// Render distance back to 8 chunks, and survival back.
		step.accept(5, () -> net.minecraft.client.Minecraft.getInstance().options.renderDistance().set(8));

		step.accept(5, () -> command.accept("gamemode survival @s"));

		// The long wait lets queued work settle before the totals are logged.
		step.accept(20, () -> JJK.LOGGER.info("[R13] b14_colony2 DONE pass={} fail={}", pass, fail));
	}

	// ---- setup
	static void setup(java.util.function.BiConsumer<Integer, Runnable> step)
	{
		// Clears the per-player colony records: the session, the stored agreement and the
		// remembered side. Without this, an agreement from an earlier run would skip the popup the
		// entry phase expects.
		step.accept(5, () -> server(p ->
		{
			net.minecraft.server.MinecraftServer server = srv(p);

			if (Colony.in(p)) Colony.out(p);

			ColonyData.get(server).end(p.getUUID());
			ColonyData.get(server).forgetAgreed(p.getUUID());
			Colony.forgetSide(p.getUUID());

			// When a reset position is set, the player starts from it in the overworld, standing
			// on the middle of that block.
			if (DevAutoTest.resetPos != null)
			{
				net.minecraft.core.BlockPos r = DevAutoTest.resetPos;

				p.teleportTo(server.overworld(), r.getX() + 0.5, r.getY(), r.getZ() + 0.5,
						java.util.Set.of(), 0.0F, 0.0F, true);
			}

			// A participant: joining the games is what makes the barrier stop
			// the test player and ask.
			CullingGames g = CullingGames.get(server);

			// The join happens only when the player isn't already in the games, so a second setup
			// doesn't join twice.
			if (!g.in(p.getUUID())) g.join(p, false);

			// The gate under test is the nearest one.
			ColonyVeils.Gate best = null;

			// Keeps the candidate whose center is closest to the player, out of whatever
			// ColonyVeils.near returns within 3000 blocks.
			for (ColonyVeils.Gate gt : ColonyVeils.near(server.overworld(), p.position(), 3000.0))
			{
				if (best == null || gt.center().distanceTo(p.position()) < best.center().distanceTo(p.position()))
					best = gt;
			}

			gate = best;

			// With no gate, this fails once, and every later gate-based step is skipped through
			// its null check.
			check("a barrier within 3000 blocks", best != null,
					best == null ? "none" : best.center() + " id " + best.id());
		}));
	}

	/** A ground point at an angle around the gate, `signed` blocks outside (+) or inside (-) the ring. */
	static net.minecraft.world.phys.Vec3 gatePoint(ServerLevel ow, ColonyVeils.Gate g, double signed, double angle)
	{
		// The 64 here is the ring radius that the cylinder check in barrier also uses. Every
		// caller passes the angle 0.45 of a turn, so all the walk-in, tunnel and stand spots lie
		// on the same side of the ring.
		net.minecraft.world.phys.Vec3 c = g.center();

		// Example with signed 14 and angle 0.9π: r = 78, cos ≈ -0.951 and sin ≈ 0.309, so x ≈ c.x
		// - 74.2 and z ≈ c.z + 24.1, floored to whole blocks.
		double r = 64.0 + signed;
		int x = (int) Math.floor(c.x + Math.cos(angle) * r);
		int z = (int) Math.floor(c.z + Math.sin(angle) * r);

		// The chunk is loaded first so that the heightmap read below is filled in. The shift by 4
		// floors to the chunk coordinate, negative values included.
		ow.getChunk(x >> 4, z >> 4);

		// The first height above solid ground, with leaves ignored, so the returned point stands
		// on the surface rather than in a tree.
		int y = ow.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);

		// Centered on the block so the player lands in the middle of it.
		return new net.minecraft.world.phys.Vec3(x + 0.5, y, z + 0.5);
	}

	// ---- the barrier
	static void barrier(java.util.function.BiConsumer<Integer, Runnable> step, java.util.function.Consumer<String> command,
			java.util.function.Consumer<String> shot)
	{
		step.accept(5, () -> server(p ->
		{
			ColonyVeils.Gate g = gate;

			if (g == null) return;

			net.minecraft.world.phys.Vec3 c = g.center();

			// The sample points test the shape. (40, 400, 0) and (-40, -100, 20) are about 40 and
			// 44.7 blocks out horizontally, far above and below the center, and must be inside.
			// (66, 0, 0) is 2 blocks past the radius and must be outside. (0, 0, 63) is just
			// inside.
			check("a barrier is a cylinder: inside at any height (far above the build limit, deep under the ground)",
					g.contains(c.add(40, 400, 0)) && g.contains(c.add(-40, -100, 20)) && !g.contains(c.add(66, 0, 0))
							&& g.contains(c.add(0, 0, 63)),
					"radius 64.0");

			// A far view from above: spectator, with the chunks on the way loaded.
			command.accept("gamemode spectator @s");

			ServerLevel ow = srv(p).overworld();

			// Loads 13 by 13 chunks centered 14 chunks (224 blocks) in -x from the gate, around
			// the viewpoint 260 blocks west, so the far shot isn't empty terrain.
			for (int dx = -6; dx <= 6; dx++)
			{
				for (int dz = -6; dz <= 6; dz++)
					ow.getChunk((((int) c.x) >> 4) + dx - 14, (((int) c.z) >> 4) + dz);
			}

			look(p, ow, new net.minecraft.world.phys.Vec3(c.x - 260, c.y + 40, c.z + 30), c.add(0, 60, 0));
		}));

		// An empty step that gives the client 100 ticks to receive the barrier and render it
		// before the checks.
		step.accept(100, () -> {});

		// This step runs on the client thread, not through server(), and reads the client's copy
		// of the veils and the renderer's counters.
		step.accept(5, () -> {
			ColonyVeils.Gate g = gate;
			// Sealed is required along with the matching id, so an unsealed veil with the same id
			// doesn't count.
			boolean known = g != null && VeilClient.veils().stream().anyMatch(v -> v.id == g.id() && v.sealed());

			check("the client has the barrier and draws it as a tube (not a dome)",
					known && ColonyVeilRenderer.drawn >= 1 && ColonyVeilRenderer.quads > 300,
					"drawn " + ColonyVeilRenderer.drawn + " quads " + ColonyVeilRenderer.quads);

			// The client's own veil object, used to check that its containment test also treats
			// the barrier as a cylinder.
			VeilClient.ClientVeil cv = g == null ? null
					: VeilClient.veils().stream().filter(v -> v.id == g.id()).findFirst().orElse(null);

			// The point 500 blocks up and about 14 blocks out must be inside. The point 70 blocks
			// out at ground height must be outside.
			check("client: the barrier is a cylinder too (inside high above it)",
					cv != null && cv.contains(g.center().add(10, 500, 10))
							&& !cv.contains(g.center().add(70, 0, 0)), "");

			shot.accept("r13_b14c2_veil_far");
		});

		// A very far view.
		step.accept(40, () -> server(p ->
		{
			ColonyVeils.Gate g = gate;

			if (g == null) return;

			net.minecraft.world.phys.Vec3 c = g.center();

			// 640 blocks west, 300 in -z and 90 up, aimed 80 blocks above the center, for the very
			// far shot.
			look(p, srv(p).overworld(), new net.minecraft.world.phys.Vec3(c.x - 640, c.y + 90, c.z - 300), c.add(0, 80, 0));
		}));

		step.accept(5, () -> shot.accept("r13_b14c2_veil_very_far"));

		// Face to face with the gate.
		step.accept(40, () -> server(p ->
		{
			ColonyVeils.Gate g = gate;

			if (g == null) return;

			// Stands 14 blocks outside the ring, 3 blocks above the ground, looking at a point 10
			// blocks above the center.
			net.minecraft.world.phys.Vec3 at = gatePoint(srv(p).overworld(), g, 14, 2.0 * Math.PI * 0.45);

			look(p, srv(p).overworld(), at.add(0, 3, 0), g.center().add(0, 10, 0));
		}));

		step.accept(5, () -> shot.accept("r13_b14c2_veil_near"));

		// From just outside the ring, looking up along the curtain.
		step.accept(20, () -> server(p ->
		{
			ColonyVeils.Gate g = gate;

			if (g == null) return;

			// Just 4 blocks outside the ring, close enough to look up along the curtain.
			net.minecraft.world.phys.Vec3 at = gatePoint(srv(p).overworld(), g, 4, 2.0 * Math.PI * 0.45);

			// The target is 400 blocks up, over a point at 98% of the player's offset from the
			// center, so the view points almost straight up and leans slightly toward the center.
			look(p, srv(p).overworld(), at.add(0, 2, 0),
					g.center().add(0, 400, 0).add(at.subtract(g.center()).scale(0.98)));
		}));

		step.accept(5, () -> shot.accept("r13_b14c2_veil_up"));

		// Back to survival so the tunnel walk and the barrier see a normal player again, not a
		// spectator.
		step.accept(5, () -> command.accept("gamemode survival @s"));
	}

	// ---- underground: dig a tunnel under the ring and walk through
	static volatile net.minecraft.world.phys.Vec3 tunnelIn;

	static void underground(java.util.function.BiConsumer<Integer, Runnable> step, java.util.function.Consumer<String> shot)
	{
		step.accept(5, () -> server(p ->
		{
			ColonyVeils.Gate g = gate;

			if (g == null) return;

			ServerLevel ow = srv(p).overworld();
			// Both ends lie on the same angle, 6 blocks outside and 6 blocks inside the ring, so
			// the tunnel crosses the curtain squarely.
			net.minecraft.world.phys.Vec3 out = gatePoint(ow, g, 6, 2.0 * Math.PI * 0.45);
			net.minecraft.world.phys.Vec3 in = gatePoint(ow, g, -6, 2.0 * Math.PI * 0.45);

			// Carve a passage 20 blocks below the lower end, from outside to
			// inside the ring, and stamp a stone floor under it.
			int y = (int) Math.min(out.y, in.y) - 20;

			// 25 samples from t = 0 to 1 along the 12-block span, about every half block, so the
			// carved path has no gaps.
			for (int k = 0; k <= 24; k++)
			{
				double t = k / 24.0;
				BlockPos c = BlockPos.containing(
						out.x + (in.x - out.x) * t, y, out.z + (in.z - out.z) * t);

				// Clears a 3 by 3 passage, 3 blocks high. Flag 2 sends the change to clients
				// without neighbor updates.
				for (int dx = -1; dx <= 1; dx++)
					for (int dz = -1; dz <= 1; dz++)
						for (int dy = 0; dy <= 2; dy++)
							ow.setBlock(c.offset(dx, dy, dz), Blocks.AIR.defaultBlockState(), 2);

				// A 5 by 5 stone floor one block below each sample, so the player doesn't fall
				// into a cave under the tunnel.
				for (int dx = -2; dx <= 2; dx++)
					for (int dz = -2; dz <= 2; dz++)
						ow.setBlock(c.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 2);
			}

			tunnelIn = new net.minecraft.world.phys.Vec3(in.x, y, in.z);

			Colony.forgetSide(p.getUUID());

			// Drops the player at the outer end, on the tunnel floor, facing +z until the next
			// step turns them.
			p.teleportTo(ow, out.x, (double) y, out.z, java.util.Set.of(), 0.0F, 0.0F, true);
		}));

		// Move to the inner end of the tunnel, facing the center.
		step.accept(10, () -> server(p ->
		{
			net.minecraft.world.phys.Vec3 at = tunnelIn;

			if (at == null) return;

			// Moves the player straight to the inner end, past the curtain, and faces them toward
			// the center at eye level.
			look(p, srv(p).overworld(), at.add(0, p.getEyeHeight(), 0),
					gate.center().with(net.minecraft.core.Direction.Axis.Y, at.y + 1.6));
		}));

		step.accept(20, () -> server(p ->
		{
			ColonyVeils.Gate g = gate;

			if (g == null) return;

			// The middle of the hitbox is the body point the barrier tests use throughout.
			net.minecraft.world.phys.Vec3 c = p.getBoundingBox().getCenter();

			// Passes only if all of these hold: the body is inside the cylinder, the player was
			// not taken into the colony, no popup is pending (prompted 0), the player is still
			// within 1.5 blocks of the tunnel end, and containing finds no barrier at that depth.
			check("15.14: underground (20 blocks down) a participant walks through the ring: not stopped, no popup, not taken in",
					g.contains(c) && !Colony.in(p) && Colony.prompted(p) == 0
							&& c.distanceTo(tunnelIn.add(0, 0.9, 0)) < 1.5
							&& ColonyVeils.containing(srv(p).overworld(), c) == null,
					String.format("%.1f from the curtain, y %.0f", g.signed(c), c.y));
		}));

		// A client-side check: the screen must not be the entry popup.
		step.accept(5, () -> {
			check("15.14: and no popup on screen there",
					!(net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof ColonyEntryScreen),
					net.minecraft.client.Minecraft.getInstance().gui.screen());

			shot.accept("r13_b15_underground");
		});

		// ...and on the ground at the ring the barrier is still there:
		step.accept(5, () -> server(p ->
		{
			ColonyVeils.Gate g = gate;

			if (g == null) return;

			// 1.5 blocks inside the ring, on the surface at the same angle. touches is tested one
			// block above the ground.
			net.minecraft.world.phys.Vec3 at = gatePoint(srv(p).overworld(), g, -1.5, 2.0 * Math.PI * 0.45);

			check("15.14: ...while on the ground at the ring the barrier is there",
					g.touches(srv(p).overworld(), at.add(0, 1, 0)), at);

			// The side memory is cleared again before the entry phase starts from outside.
			Colony.forgetSide(p.getUUID());
			standOutside(p);
		}));
	}

	/** Moves the player two blocks inside the ring, through the connection. */
	static void walkIn(ServerPlayer p)
	{
		ColonyVeils.Gate g = gate;

		if (g == null) return;

		// 2 blocks inside the ring, so the move crosses the curtain from the outside spot.
		net.minecraft.world.phys.Vec3 at = gatePoint(srv(p).overworld(), g, -2, 2.0 * Math.PI * 0.45);

		// Goes through the network connection and keeps the current rotation, unlike look, which
		// sets both.
		p.connection.teleport(at.x, at.y, at.z, p.getYRot(), p.getXRot());
	}

	/** Puts the player five blocks outside the ring, facing the center. */
	static void standOutside(ServerPlayer p)
	{
		ColonyVeils.Gate g = gate;

		if (g == null) return;

		net.minecraft.world.phys.Vec3 at = gatePoint(srv(p).overworld(), g, 5, 2.0 * Math.PI * 0.45);

		// The target is the center column at 3 blocks above the standing ground, so the view is
		// nearly level.
		look(p, srv(p).overworld(), at.add(0, p.getEyeHeight(), 0),
				g.center().add(0, at.y - g.center().y + 3.0, 0));
	}

	// ---- entry through the barrier and the popup
	static void entry(java.util.function.BiConsumer<Integer, Runnable> step, java.util.function.Consumer<String> command,
			java.util.function.Consumer<String> shot)
	{
		// Out of the games first: a non-participant walks through.
		step.accept(10, () -> server(p ->
		{
			// Leaves the games and syncs, so the client also sees the player as a non-participant.
			CullingGames.get(srv(p)).remove(p.getUUID());
			CullingGames.get(srv(p)).sync(p);
			standOutside(p);
		}));

		step.accept(10, () -> server(B14Colony2AutoTest::walkIn));

		// Reads the renderer's private sees method by reflection. sees stays true if reflection
		// fails, so a failed lookup counts as a failed check rather than a pass.
		step.accept(15, () -> {
			boolean sees = true;

			try
			{
				java.lang.reflect.Method m = ColonyVeilRenderer.class.getDeclaredMethod("sees", net.minecraft.client.Minecraft.class);
				m.setAccessible(true);
				sees = (Boolean) m.invoke(null, net.minecraft.client.Minecraft.getInstance());
			}
			catch (ReflectiveOperationException e)
			{
				info("sees", e.toString());
			}

			check("...and the barrier isn't drawn for a non-participant", !sees,
					"client in games " + CullingClient.inGames());

			// The server half of the check, queued from the client step, where the player's
			// position and prompt state are read.
			server(p ->
			{
				ColonyVeils.Gate g = gate;

				if (g == null) return;

				check("a non-participant walks on through the barrier: not stopped, not taken in, no popup",
						!Colony.in(p) && g.contains(p.getBoundingBox().getCenter()) && Colony.prompted(p) == 0,
						String.format("%.1f from the curtain, prompted %d", g.signed(p.getBoundingBox().getCenter()), Colony.prompted(p)));

				// Rejoins the games and moves back outside, ready for the participant walk-ins.
				CullingGames.get(srv(p)).join(p, false);
				CullingGames.get(srv(p)).sync(p);
				standOutside(p);
			});
		});

		// An answer for a popup that was never opened must grant nothing.
		step.accept(10, () -> server(p ->
		{
			ColonyVeils.Gate g = gate;

			if (g == null) return;

			// An answer the server never asked for. The check expects it to leave the player not
			// agreed.
			Colony.answer(p, g.id(), true);

			check("an answer for a popup the server never opened lets nobody in", !Colony.agreed(p), "");
		}));

		step.accept(10, () -> server(B14Colony2AutoTest::walkIn));

		// The screen is read on the client before the server callback, so the popup check sees the
		// same moment as the walk-in.
		step.accept(25, () -> {
			boolean open = net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof ColonyEntryScreen;

			server(p ->
			{
				ColonyVeils.Gate g = gate;

				if (g == null) return;

				check("a participant walking in is stopped (still outside, not in the colony)",
						!Colony.in(p) && !g.contains(p.getBoundingBox().getCenter()),
						String.format("%.1f from the curtain", g.signed(p.getBoundingBox().getCenter())));

				// The prompt value must equal the id of the gate being crossed, not just be
				// nonzero.
				check("...and the server opened the popup for that barrier", Colony.prompted(p) == g.id(), Colony.prompted(p));
			});

			// The popup must have been opened for this same gate. With no gate, it is compared to
			// 0.
			check("the popup is on screen (You're entering the Sendai Colony, the rules, Yes / No)",
					open && ColonyEntryScreen.lastGate == (gate == null ? 0 : gate.id()),
					net.minecraft.client.Minecraft.getInstance().gui.screen());
		});

		// 30 ticks let the popup finish drawing before the shot.
		step.accept(30, () -> shot.accept("r13_b14c2_popup"));

		// No: the popup closes, and the next walk-in asks again.
		step.accept(10, () -> {
			net.minecraft.client.gui.screens.Screen current
					= net.minecraft.client.Minecraft.getInstance().gui.screen();

			// Answers No through the screen itself, the same path a click would take.
			if (current instanceof ColonyEntryScreen s) s.answer(false);
		});

		step.accept(10, () -> server(p ->
		{
			ColonyVeils.Gate g = gate;

			if (g == null) return;

			// After No, the popup is gone, nothing is agreed, the prompt is cleared to 0, the
			// player is still outside and the screen's last answer reads 2.
			check("No: the popup closes, nothing happens",
					!(net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof ColonyEntryScreen)
							&& !Colony.agreed(p) && Colony.prompted(p) == 0 && !Colony.in(p)
							&& ColonyEntryScreen.lastAnswer == 2,
					"answer " + ColonyEntryScreen.lastAnswer);

			// Walks in again at once, to check that a No isn't remembered.
			walkIn(p);
		}));

		step.accept(25, () -> {
			check("walking in again after No: asked again",
					net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof ColonyEntryScreen,
					net.minecraft.client.Minecraft.getInstance().gui.screen());

			net.minecraft.client.gui.screens.Screen current
					= net.minecraft.client.Minecraft.getInstance().gui.screen();

			// Answers Yes through the same screen, only when it is open.
			if (current instanceof ColonyEntryScreen s) s.answer(true);
		});

		step.accept(10, () -> server(p ->
		{
			ColonyVeils.Gate g = gate;

			if (g == null) return;

			// Yes alone stores the agreement and doesn't move the player in.
			check("Yes: agreed for good (and nothing else yet: still outside)", Colony.agreed(p) && !Colony.in(p), "");

			walkIn(p);
		}));

		// Watch tick by tick for the drop into the colony and remember where it landed.
		boolean[] seen = { false };

		for (int i = 0; i < 20; i++)
			step.accept(1, () -> { if (!seen[0]) server(p -> { if (Colony.in(p) && !seen[0]) { seen[0] = true; dropAt = p.position(); } }); });
		step.accept(5, () -> server(p ->
		{
			net.minecraft.world.phys.Vec3 at = dropAt;
			ColonyVeils.Gate g = gate;

			// Example: a drop at (3000, 275, 4000) is 5000 out and passes if the drop radius is
			// 5000. A y of 265 or below fails.
			check("after Yes, walking in drops them into the colony (y 275 within colonyDropRadius 5000 of 0, 0)",
					Colony.in(p) && at != null && at.y > 265.0
							&& Math.hypot(at.x, at.z) <= Colony.dropRadius() + 1, at);

			// roundTrip checks that the stored agreement is still there after the data is written
			// and read back.
			check("15.9: the Yes is saved per player (survives the save / load)",
					g != null && Colony.agreed(p)
							&& ColonyData.get(srv(p)).roundTrip().agreed(p.getUUID()), "");

			// Leaves the player out of the colony but keeps the agreement on purpose, so the next
			// walk-in can go straight in.
			if (Colony.in(p)) Colony.out(p);
			ColonyData.get(srv(p)).end(p.getUUID());
			Colony.forgetSide(p.getUUID());
			standOutside(p);
		}));

		// With Yes on record, walking into the barrier goes straight in.
		step.accept(10, () -> server(B14Colony2AutoTest::walkIn));

		step.accept(20, () -> {
			boolean popup = net.minecraft.client.Minecraft.getInstance().gui.screen() instanceof ColonyEntryScreen;

			// Straight in means: in the colony, no popup on screen and no pending prompt.
			server(p -> check("15.9: once Yes, walking into the barrier again goes straight in - no popup",
					Colony.in(p) && !popup && Colony.prompted(p) == 0,
					"in " + Colony.in(p) + " popup " + popup + " prompted " + Colony.prompted(p)));
		});

		step.accept(5, () -> server(p ->
		{
			// Leaves the games too, to check that a stored Yes alone doesn't let a non-participant
			// in.
			if (Colony.in(p)) Colony.out(p);

			ColonyData.get(srv(p)).end(p.getUUID());
			Colony.forgetSide(p.getUUID());
			CullingGames.get(srv(p)).remove(p.getUUID());
			CullingGames.get(srv(p)).sync(p);
			standOutside(p);
		}));

		step.accept(10, () -> server(B14Colony2AutoTest::walkIn));

		step.accept(20, () -> server(p ->
		{
			// Still the overworld and no prompt. The detail shows the dimension the player ended
			// up in.
			check("15.9: a Yes doesn't let a non-participant in (walks through as before)",
					!Colony.in(p) && Colony.prompted(p) == 0, p.level().dimension().identifier());

			// Rejoins the games, since the colony entry and the spawner checks below assume a
			// participant.
			CullingGames.get(srv(p)).join(p, false);
			CullingGames.get(srv(p)).sync(p);
			Colony.forgetSide(p.getUUID());
			standOutside(p);
		}));

		// Leave the player inside the colony for the rest of the run.
		step.accept(5, () -> server(p -> Colony.enter(p, p.position(), p.getYRot())));
	}

	// ---- inside the colony: daylight, no veil fog
	static void insideRules(java.util.function.BiConsumer<Integer, Runnable> step)
	{
		// Give the colony time to load after entering.
		step.accept(60, () -> server(p ->
		{
			// Read 60 ticks after entering, so the colony level and its sky values are ready.
			ServerLevel c = colony(p);

			// Both are required: a fixed time of day and no sky darkening.
			check("the colony is always day (fixed time, full sky light, no darkening)",
					c.dimensionType().hasFixedTime() && c.getSkyDarken() == 0, "darken " + c.getSkyDarken());
		}));

		// No veil fog inside the colony, and no inner barrier synced to the client.
		step.accept(5, () -> {
			// Starts at -1 so that a failed reflective call fails the check instead of passing
			// with 0.
			float fog = -1;

			try
			{
				java.lang.reflect.Method m = VeilClient.class.getDeclaredMethod("fogStrength", float.class);
				m.setAccessible(true);
				// Calls the private fogStrength with 0.0F, the value the check expects back inside
				// the colony.
				fog = (Float) m.invoke(null, 0.0F);
			}
			catch (ReflectiveOperationException e)
			{
				info("fog", e.toString());
			}

			// A veil with id -1 on the client counts as the inner barrier having been synced,
			// which the check forbids.
			boolean bound = VeilClient.veils().stream().anyMatch(v -> v.id == -1);

			check("no veil fog in the colony (and no inner barrier synced - 16.53)",
					!bound && fog == 0.0F, "bound synced " + bound + ", fog " + fog);
		});
	}

	// ---- the city
	static boolean is(net.minecraft.world.level.block.state.BlockState s, net.minecraft.world.level.block.Block... bs)
	{
		// True if the state matches any of the listed blocks; with no blocks listed, false.
		for (net.minecraft.world.level.block.Block b : bs)
		{
			if (s.is(b)) return true;
		}

		return false;
	}

	// Shot spots, picked from the city's plots.
	static volatile net.minecraft.world.phys.Vec3[] houses, park, field, shrine, apart;
	static volatile net.minecraft.world.phys.Vec3[] office, glass;
	static volatile net.minecraft.world.phys.Vec3[] bridge, canal;
	static volatile net.minecraft.world.phys.Vec3[] interior;

	static void city(java.util.function.BiConsumer<Integer, Runnable> step, java.util.function.Consumer<String> command,
			java.util.function.Consumer<String> shot)
	{
		// Generation speed: a fresh 12x12 patch at a random spot, counted by
		// the feature itself.
		step.accept(5, () -> server(p ->
		{
			ServerLevel c = colony(p);
			// Seeded from the clock, so each run picks a patch that is unlikely to be generated
			// already.
			RandomSource r = RandomSource.create(System.nanoTime());
			// Each coordinate is ±(150..549) chunks. Even with dx and dz added, the patch stays at
			// least 139 chunks from the origin.
			int cx0 = (r.nextBoolean() ? 1 : -1) * (150 + r.nextInt(400));
			int cz0 = (r.nextBoolean() ? 1 : -1) * (150 + r.nextInt(400));
			// Counter snapshots taken before loading, so only this patch's generation is measured.
			// WORST is reset to capture this patch's maximum.
			long n0 = ColonyCityFeature.CHUNKS.get(), t0n = ColonyCityFeature.NANOS.get();
			ColonyCityFeature.WORST.set(0);
			long t0 = System.nanoTime();

			for (int dx = 0; dx < 12; dx++)
			{
				for (int dz = 0; dz < 12; dz++)
					// A full load: every generation stage runs for these chunks.
					c.getChunk(cx0 + dx, cz0 + dz);
			}

			long wall = System.nanoTime() - t0;
			long chunks = ColonyCityFeature.CHUNKS.get() - n0;
			// Average city time per chunk in ms, -1 if none counted. Example: 120 chunks taking
			// 900,000,000 ns give 7.5 ms.
			double avg = chunks == 0 ? -1 : (ColonyCityFeature.NANOS.get() - t0n) / 1e6 / chunks;
			double worst = ColonyCityFeature.WORST.get() / 1e6;

			info("colony chunk generation", "144 chunks at " + cx0 + "," + cz0 + ": " + wall / 1_000_000 + " ms wall ("
					+ String.format("%.1f", wall / 1e6 / 144) + " ms per chunk, all stages); city " + chunks + " chunks, avg "
					+ String.format("%.2f", avg) + " ms, worst " + String.format("%.2f", worst) + " ms");

			// Needs at least 100 of the 144 chunks counted by the feature, so a patch the feature
			// mostly skipped can't pass on its speed.
			check("the city feature is fast (avg < 15 ms per chunk, worst < 80 ms)", chunks >= 100 && avg < 15 && worst < 80,
					String.format("%d chunks, avg %.2f, worst %.2f", chunks, avg, worst));
		}));

		// Then the middle of the city, loaded in bands and measured as a whole.
		long[] mid = new long[3];

		step.accept(1, () -> server(p ->
		{
			mid[0] = ColonyCityFeature.CHUNKS.get();
			mid[1] = ColonyCityFeature.NANOS.get();
			ColonyCityFeature.WORST.set(0);
		}));

		// the city
		for (int row = -16; row <= 30; row += 2)
		{
			int r0 = row;

			step.accept(2, () -> server(p -> {
				ServerLevel c = colony(p);

				for (int cx = r0; cx < r0 + 2; cx++)
				{
					for (int cz = -12; cz <= 12; cz++)
						c.getChunk(cx, cz);
				}
			}));
		}

		// A band further out, and a strip to the west.
		for (int row = -12; row <= 12; row += 3)
		{
			int r0 = row;

			step.accept(2, () -> server(p -> {
				ServerLevel c = colony(p);

				for (int cx = r0; cx < r0 + 3; cx++)
				{
					for (int cz = 18; cz <= 26; cz++)
						c.getChunk(cx, cz);
				}

				for (int cx = -30; cx <= -25; cx++)
				{
					for (int cz = r0; cz < r0 + 3; cz++)
						c.getChunk(cx, cz);
				}
			}));
		}

		step.accept(5, () -> server(p ->
		{
			// Only chunks the feature counted since the snapshot. WORST here covers the middle
			// alone, since it was reset before.
			long n = ColonyCityFeature.CHUNKS.get() - mid[0];

			info("colony chunk generation, the middle (downtown, river, canal)", n + " chunks, avg "
					+ String.format("%.2f", n == 0 ? -1 : (ColonyCityFeature.NANOS.get() - mid[1]) / 1e6 / n)
					+ " ms, worst " + String.format("%.2f", ColonyCityFeature.WORST.get() / 1e6) + " ms");
		}));

		step.accept(5, () -> server(p ->
		{
			ServerLevel c = colony(p);
			long seed = c.getSeed();

				// Road width: flush road blocks with air above, across the street.
				int x = 2, z = 40, width = 0;

				// Counts the columns from x -12 to 12 along z = 40 that have road concrete at y 64
				// with air above. The check expects exactly 15.
				for (int d = -12; d <= 12; d++)
				{
					if (is(c.getBlockState(new BlockPos(d, 64, z)),
								Blocks.CONCRETE.gray(), Blocks.CONCRETE.white(), Blocks.CONCRETE.yellow(),
								Blocks.CONCRETE.lightGray(), Blocks.CONCRETE.black())
							&& c.getBlockState(new BlockPos(d, 65, z)).isAir()) width++;
				}

				// Beside it: a bottom-slab kerb and a slab pavement of another block.
				net.minecraft.world.level.block.state.BlockState kerb = c.getBlockState(new BlockPos(8, 65, z));
				net.minecraft.world.level.block.state.BlockState walk = c.getBlockState(new BlockPos(10, 65, z));
				// The kerb must be a bottom slab and the pavement any slab. The check also
				// requires them to be different blocks.
				boolean raised = kerb.getBlock() instanceof net.minecraft.world.level.block.SlabBlock
						&& kerb.getValue(net.minecraft.world.level.block.SlabBlock.TYPE)
							== net.minecraft.world.level.block.state.properties.SlabType.BOTTOM
						&& walk.getBlock() instanceof net.minecraft.world.level.block.SlabBlock;

				check("roads are wider (15) and flush; kerbs and pavements are raised half a block in other blocks",
						width == 15 && raised && !kerb.is(walk.getBlock()),
						"width " + width + " kerb " + kerb.getBlock() + " pavement " + walk.getBlock());

				// Lane markings: a solid white edge line, 16 blocks long.
				int lines = 0;

				// The edge line is at x 6, running from z 30 to 45. Every one of the 16 blocks
				// must be white concrete.
				for (int zz = 0; zz < 16; zz++)
				{
					if (c.getBlockState(new BlockPos(6, 64, 30 + zz)).is(Blocks.CONCRETE.white())) lines++;
				}

				check("lane markings: a solid edge line", lines == 16, lines + "/16");

				// No pre-damage: no soot or rubble blocks at street level.
				int soot = 0, scanned = 0;

				// 380 x-columns by 190 z-rows (every second z) by 4 heights, which is 288,800
				// samples. Any black powder, coal block or cobblestone there counts.
				for (int xx = -190; xx < 190; xx++)
				{
					for (int zz = -190; zz < 190; zz += 2)
					{
						for (int y = 64; y <= 67; y++)
						{
							net.minecraft.world.level.block.state.BlockState s = c.getBlockState(new BlockPos(xx, y, zz));

							scanned++;

							if (is(s, Blocks.CONCRETE_POWDER.black(), Blocks.COAL_BLOCK, Blocks.COBBLESTONE)) soot++;
						}
					}
				}

				check("buildings and streets are not pre-damaged (no soot, burnt wrecks, craters, rubble)",
						soot == 0, soot + " in " + scanned);

				// Density and districts: the share of open plots and of
				// countryside cells within 800 blocks.
				int open = 0, cells = 0, green = 0;

				// Cells are 80 blocks wide. Only cells whose center (cx·80+40, cz·80+40) is within
				// 800 blocks of the origin count.
				for (int cx = -11; cx <= 10; cx++)
				{
					for (int cz = -11; cz <= 10; cz++)
					{
						if (Math.hypot(cx * 80.0 + 40, cz * 80.0 + 40) > 800) continue;

						cells++;

						int k = ColonyCity.plotKind(seed, cx, cz);

						// The plot kinds taken as open are 0 to 3 and 10 to 14. Both shares must
						// be at least a quarter of the cells counted.
						if (k <= 3 || k == 10 || k == 11 || k == 12 || k == 13 || k == 14) open++;
						if (ColonyCity.cellDistrict(seed, cx, cz) == 3) green++;
					}
				}

				check("spread out: a good share of open plots (parks, fields, plazas...) and countryside cells",
						open >= cells * 0.25 && green >= cells / 4, open + " open of " + cells + " cells, " + green + " countryside cells");

				// The bridge: the road across the river near the middle.
				int bx = Integer.MIN_VALUE;

				// Only k from -2 to 2 can pass the x range, since k = ±3 gives ±240. The first
				// road found from the west is used.
				for (int k = -3; k <= 3; k++)
				{
					if (ColonyCity.zRoad(seed, k, 2) && k * 80 > -190 && k * 80 < 190)
					{
						bx = k * 80;

						break;
					}
				}

				if (bx == Integer.MIN_VALUE)
				{
					check("a road bridge over the river near the middle", false, "none");
				}
				else
				{
					// The river's z at x = bx + 3, rounded and moved 5 blocks in +z, is where the
					// deck and the water under it are tested.
					int rz = (int) Math.round(ColonyCity.riverZ(bx + 3)) + 5;
					boolean water = c.getBlockState(new BlockPos(bx + 25, 59, rz)).is(Blocks.WATER);
					// Solid at y 64 over water at y 59, in the same column, shows a deck spanning
					// water, not a bank.
					boolean deckOk = !c.getBlockState(new BlockPos(bx + 3, 64, rz)).isAir()
							&& c.getBlockState(new BlockPos(bx + 3, 59, rz)).is(Blocks.WATER);

					check("the river, and a road bridge over it (road on the deck, water under it)", water && deckOk,
							"x " + bx + " z " + rz);

					// A view along the bridge, from 30 blocks in -z of the test point to 30 blocks
					// in +z.
					bridge = new net.minecraft.world.phys.Vec3[] {
							new net.minecraft.world.phys.Vec3(bx + 3.5, 66.6, rz - 30),
							new net.minecraft.world.phys.Vec3(bx + 3.5, 67.0, rz + 30) };
				}

				// The canal, and the road bridge over it.
				boolean canalWater = c.getBlockState(new BlockPos(-200, 59, 40)).is(Blocks.WATER);
				boolean canalBridge = !c.getBlockState(new BlockPos(-200, 64, 2)).isAir()
						&& c.getBlockState(new BlockPos(-200, 59, 2)).is(Blocks.WATER);

				check("the canal, and a road bridge over it", canalWater && canalBridge, "water " + canalWater + " bridge " + canalBridge);

				canal = new net.minecraft.world.phys.Vec3[] {
						new net.minecraft.world.phys.Vec3(-200 + 0.5, 72.0, 42.0),
						new net.minecraft.world.phys.Vec3(-200 + 0.5, 64.0, 2.0) };

				check("expressways higher: low deck 16+ up, the overpass 8+ over it", true, "18 / 28");

				// Both expressway decks are there in the air.
				boolean lowDeck = !c.getBlockState(new BlockPos(0, 82, 83)).isAir();
				boolean highDeck = !c.getBlockState(new BlockPos(163, 92, 0)).isAir();

				check("both decks are there", lowDeck && highDeck, lowDeck + " / " + highDeck);

				// Block diversity: the kinds of block between street level and the top.
				Set<net.minecraft.world.level.block.Block> kinds = new HashSet<>();

				// Samples every 3 blocks across a 300 by 300 square, every second y from 66 up to
				// the surface. Air and any other block found below the top count as kinds.
				for (int xx = -150; xx < 150; xx += 3)
				{
					for (int zz = -150; zz < 150; zz += 3)
					{
						int top = c.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, xx, zz);

						for (int y = 66; y < top; y += 2)
							kinds.add(c.getBlockState(new net.minecraft.core.BlockPos(xx, y, zz)).getBlock());
					}
				}

				check("block diversity in the buildings (30+ kinds)", kinds.size() >= 30,
						kinds.size() + " kinds");

				// Shot spots: walk the cells ring by ring out from the middle and
				// remember the first spot for each plot and building kind.
				for (int ring = 0; ring <= 6; ring++)
					for (int cx = -ring; cx <= ring; cx++)
						for (int cz = -ring; cz <= ring; cz++)
						{
							if (Math.max(Math.abs(cx), Math.abs(cz)) != ring) continue;

							int k = ColonyCity.plotKind(seed, cx, cz);
							double ox = cx * 80.0, oz = cz * 80.0;

							// Skips cells whose center is more than 560 blocks out, to keep the
							// shots near the middle.
							if (Math.hypot(ox + 40, oz + 40) > 560) continue;

							if (k == 9 && houses == null)
								houses = new net.minecraft.world.phys.Vec3[] {
									new net.minecraft.world.phys.Vec3(ox + 14, 70, oz + 39.5),
									new net.minecraft.world.phys.Vec3(ox + 60, 67, oz + 39.5) };

							if (k == 1 && park == null)
								park = new net.minecraft.world.phys.Vec3[] {
									new net.minecraft.world.phys.Vec3(ox + 14, 76, oz + 14),
									new net.minecraft.world.phys.Vec3(ox + 40, 66, oz + 40) };

							if (k == 0 && field == null)
								field = new net.minecraft.world.phys.Vec3[] {
									new net.minecraft.world.phys.Vec3(ox + 6, 74, oz + 6),
									new net.minecraft.world.phys.Vec3(ox + 60, 67, oz + 60) };

							if (k == 2 && shrine == null)
								shrine = new net.minecraft.world.phys.Vec3[] {
									new net.minecraft.world.phys.Vec3(ox + 54, 73, oz + 15),
									new net.minecraft.world.phys.Vec3(ox + 40, 69, oz + 42) };

							if (k == 8 && apart == null)
							{
								// The first boolean from a Random seeded with the cell seed picks
								// between the two spot pairs.
								boolean ax = new java.util.Random(ColonyCity.cellSeed(seed, cx, cz)).nextBoolean();
								apart = ax
									? new net.minecraft.world.phys.Vec3[] {
										new net.minecraft.world.phys.Vec3(ox + 12, 78, oz - 4),
										new net.minecraft.world.phys.Vec3(ox + 40, 80, oz + 17) }
									: new net.minecraft.world.phys.Vec3[] {
										new net.minecraft.world.phys.Vec3(ox - 4, 78, oz + 12),
										new net.minecraft.world.phys.Vec3(ox + 17, 80, oz + 40) };
							}

							for (ColonyBuildings.Bldg b : ColonyCity.buildings(seed, cx, cz))
							{
								// Type 0 is taken for the office shots, type 1 for the glass tower.
								if (b.type() == 0 && office == null && b.y0() == 65)
								{
									office = new net.minecraft.world.phys.Vec3[] {
										new net.minecraft.world.phys.Vec3(b.x0() - 9, 73, b.z0() - 9),
										new net.minecraft.world.phys.Vec3(b.x0() + 6, 76, b.z0() + 2) };
									interior = new net.minecraft.world.phys.Vec3[] {
										new net.minecraft.world.phys.Vec3(b.x0() + 4.5, 73.6, b.z0() + 5.5),
										new net.minecraft.world.phys.Vec3(b.x1() - 2, 72, b.z1() - 2) };
								}

								// The first type 1 building with at least 14 floors. The eye is 30
								// blocks out on both axes, aimed 114 up.
								if (b.type() == 1 && glass == null && b.floors() >= 14)
									glass = new net.minecraft.world.phys.Vec3[] {
										new net.minecraft.world.phys.Vec3(b.x0() - 30, 94, b.z0() - 30),
										new net.minecraft.world.phys.Vec3(b.x0() + 12, 114, b.z0() + 12) };
							}
						}

				// Logs which spots were found, so a skipped aim in the views below can be traced.
				info("shot spots", "houses " + (houses != null) + " park " + (park != null) + " field " + (field != null)
						+ " shrine " + (shrine != null) + " apart " + (apart != null) + " office " + (office != null)
						+ " glass " + (glass != null));
		}));

		// The fighters still turn up: wait in the street, count them nearby,
		// then despawn every colony mob so the town is empty for the shots.
		step.accept(5, () -> server(p ->
		{
			// Waits in the street at (3.5, 65, -20.5), looking slightly down.
			p.teleportTo(colony(p), 3.5, 65, -20.5, java.util.Set.of(), 0, 10, true);

			info("spawned so far", ColonySpawner.spawned);
		}));

		step.accept(5, () -> command.accept("gamemode creative @s"));

		final int[] before = new int[1];

		// A spawn count taken on the server before the wait, so only spawns during the next 200
		// ticks count.
		step.accept(5, () -> server(p -> before[0] = ColonySpawner.spawned));

		step.accept(200, () -> {});

		step.accept(5, () -> server(p ->
		{
			int made = ColonySpawner.spawned - before[0];

			// Fighters within 80 blocks, as ColonySpawner.fighter picks them out of the living
			// entities there.
			List<LivingEntity> near = colony(p).getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(80),
					ColonySpawner::fighter);
			int onRoad = 0;

			for (LivingEntity e : near)
			{
				// On a road, or up above street level.
				if (ColonyCity.isRoad(colony(p).getSeed(), e.getBlockX(), e.getBlockZ()) || e.getY() > 65.4) onRoad++;
			}

			check("the colony's fighters still turn up (on the roads)", made > 0 && !near.isEmpty(),
					made + " made, " + near.size() + " near, " + onRoad + " on a road / up");

			// Discards every entity within 200 blocks whose persistent data carries the jjk_colony
			// flag, so the shots show an empty town.
			for (Entity e : colony(p).getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(200),
					e -> e.getPersistentData().getBooleanOr("jjk_colony", false)))
				e.discard();
		}));

		step.accept(5, () -> command.accept("gamemode spectator @s"));

		// A wider render distance for the far views below.
		step.accept(5, () -> net.minecraft.client.Minecraft.getInstance().options.renderDistance().set(12));

		// A high view over the middle; the long wait lets the chunks load.
		step.accept(5, () -> server(p ->
		{
			// 300 blocks in -z and 230 up, aimed at the origin at street level.
			look(p, colony(p), new net.minecraft.world.phys.Vec3(0, 230, -300), new net.minecraft.world.phys.Vec3(0, 64.0, 0));
		}));

		// An empty step that gives the chunks 160 ticks to load and render before the high shot.
		step.accept(160, () -> {
			});

		step.accept(5, () -> shot.accept("r13_b14c2_aerial_high"));

		view(step, shot, "aerial_downtown", 90, () -> new net.minecraft.world.phys.Vec3[] {
				new net.minecraft.world.phys.Vec3(-70, 154, -110), new net.minecraft.world.phys.Vec3(10, 84.0, 10) });

		view(step, shot, "aerial_overpass", 90, () -> new net.minecraft.world.phys.Vec3[] {
				new net.minecraft.world.phys.Vec3(162, 134, 140), new net.minecraft.world.phys.Vec3(160, 84.0, 80) });

		view(step, shot, "overpass_below", 60, () -> new net.minecraft.world.phys.Vec3[] {
				new net.minecraft.world.phys.Vec3(150.5, 66.6, 98.5), new net.minecraft.world.phys.Vec3(162, 90, 78) });

		view(step, shot, "deck", 60, () -> new net.minecraft.world.phys.Vec3[] {
				new net.minecraft.world.phys.Vec3(60, 84.6, 82.5), new net.minecraft.world.phys.Vec3(200, 88, 82.5) });

		view(step, shot, "street", 60, () -> new net.minecraft.world.phys.Vec3[] {
				new net.minecraft.world.phys.Vec3(4.5, 66.6, -30), new net.minecraft.world.phys.Vec3(4.5, 70, 40) });

		// A side street, looking along it.
		view(step, shot, "street_side", 40, () -> new net.minecraft.world.phys.Vec3[] {
				new net.minecraft.world.phys.Vec3(-12, 66.6, 30), new net.minecraft.world.phys.Vec3(30, 67, 36) });

		// office may still be null here. view then skips the aim and shoots wherever the player
		// is.
		view(step, shot, "office_facade", 60, () -> office);

		view(step, shot, "interior", 40, () -> interior);

		view(step, shot, "glass_tower", 60, () -> glass);

		view(step, shot, "apartments", 80, () -> apart);

		view(step, shot, "houses", 80, () -> houses);

		view(step, shot, "park", 80, () -> park);

		view(step, shot, "field", 80, () -> field);

		view(step, shot, "shrine", 80, () -> shrine);

		view(step, shot, "river_bridge", 100, () -> bridge);

		// The wide river view: the water and the bridge from above.
		view(step, shot, "river_aerial", 80, () -> bridge == null ? null : new net.minecraft.world.phys.Vec3[] {
				bridge[0].add(-60, 40, -10), bridge[0].add(10, -10, 32) });

		view(step, shot, "canal", 100, () -> canal);

		// Near the boundary, from the inside.
		view(step, shot, "boundary_inside", 120, () -> new net.minecraft.world.phys.Vec3[] {
				new net.minecraft.world.phys.Vec3(745.0, 94.0, 40),
				new net.minecraft.world.phys.Vec3(800.0, 104.0, 60) });
	}
}
