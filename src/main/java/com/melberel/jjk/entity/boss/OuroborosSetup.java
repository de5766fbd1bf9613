/*
 * Registers attribute sets for the boss and its body segments, then builds the operator-only `/jjk
 * endboss` command tree. Most subcommands resolve their level through `level`, look up the live
 * boss through `OuroborosFight.boss` and fail with a translated message when none exists. Replies
 * go through `ok` and `fail`, whose return values (1 or 0) become the command result. Where a
 * dragon fight exists, spawning is handed to `OuroborosFight`; elsewhere the boss is created
 * directly at the caller's position.
 */
package com.melberel.jjk.entity.boss;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.melberel.jjk.command.CommandHelp;
import com.melberel.jjk.registry.ModEntities;
import com.melberel.jjk.technique.cursemanipulation.CaptureHooks;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

/**
 * Attribute registration for the Ouroboros entities and the {@code /jjk endboss}
 * operator commands: {@code spawn}, {@code countdown}, {@code skip}, {@code phase},
 * {@code hp}, {@code kill}, {@code capture} and {@code status}.
 */
@EventBusSubscriber(modid = "jjk")
public final class OuroborosSetup {
	@SubscribeEvent
	public static void attributes(EntityAttributeCreationEvent event) {
		// Both types extend `LivingEntity`, so each needs an attribute supplier registered here
		// before it can be created; the segment's own 1024 max health is separate from the head's
		// pool it reports.
		event.put(ModEntities.OUROBOROS.get(), Ouroboros.createAttributes().build());
		event.put(ModEntities.OUROBOROS_SEGMENT.get(), OuroborosSegment.createAttributes().build());
	}

	@SubscribeEvent
	public static void commands(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.literal("jjk")
				.then(Commands.literal("endboss")
						.requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
						// Bare `/jjk endboss` shows the usage.
						.executes(ctx -> CommandHelp.usage(ctx.getSource(), "endboss"))
						.then(Commands.literal("spawn").executes(OuroborosSetup::spawn))
						// Resets the End fight back to its countdown; only valid in the End.
						.then(Commands.literal("countdown").executes(ctx -> {
							ServerLevel level = level(ctx);
							if (level.getDragonFight() == null) return fail(ctx, "jjk.boss.endboss.not_in_end");
							OuroborosFight.resetFight(level);
							return ok(ctx, "jjk.boss.endboss.reset");
						}))
						.then(Commands.literal("skip")
								.executes(ctx -> skip(ctx, 40))
								.then(Commands.argument("ticks", IntegerArgumentType.integer(1, 300))
										.executes(ctx -> skip(ctx, IntegerArgumentType.getInteger(ctx, "ticks")))))
						// Bare `/jjk endboss phase` shows the usage.
						.then(Commands.literal("phase").executes(ctx -> CommandHelp.usage(ctx.getSource(), "endboss"))
								.then(Commands.argument("name", StringArgumentType.word())
										.suggests((c, b) -> SharedSuggestionProvider.suggest(
												new String[]{"strafe", "dive", "burrow", "surface", "coil",
														"deluge", "lances", "well", "choir", "domain", "circle",
														"enrage", "tsunami", "constellation", "swallow", "hold", "ring"}, b))
										.executes(ctx -> {
											// The suggestion list is only a hint, since `word()`
											// accepts any single word; `force` decides whether the
											// name is usable and returns false otherwise.
											Ouroboros b = OuroborosFight.boss(level(ctx));
											if (b == null) return fail(ctx, "jjk.boss.endboss.none");
											return b.force(StringArgumentType.getString(ctx, "name"))
													? ok(ctx, "jjk.boss.endboss.forced", StringArgumentType.getString(ctx, "name"))
													: fail(ctx, "jjk.boss.endboss.cant");
										})))
						.then(Commands.literal("hp").executes(ctx -> CommandHelp.usage(ctx.getSource(), "endboss")).then(Commands.argument("hp", IntegerArgumentType.integer(1, 100_000))
								.executes(ctx -> {
									Ouroboros b = OuroborosFight.boss(level(ctx));
									if (b == null) return fail(ctx, "jjk.boss.endboss.none");
									b.setHealth(IntegerArgumentType.getInteger(ctx, "hp"));
									// Health is read back rather than echoing the argument, so the
									// reply shows the value the boss actually kept after
									// `setHealth`.
									return ok(ctx, "jjk.boss.endboss.health", (int) b.getHealth());
								})))
						.then(Commands.literal("kill").executes(ctx -> {
							Ouroboros b = OuroborosFight.boss(level(ctx));
							if (b == null) return fail(ctx, "jjk.boss.endboss.none");
							// Health is dropped to 1 first so the following 1000-point hit is far
							// more than what remains.
							b.setHealth(1);
							b.hurtServer(level(ctx), b.damageSources().genericKill(), 1_000);
							return ok(ctx, "jjk.boss.endboss.killed");
						}))
						// Hands the boss to the capture hook; discards it if no hook handled it.
						.then(Commands.literal("capture").executes(ctx -> {
							Ouroboros b = OuroborosFight.boss(level(ctx));
							if (b == null) return fail(ctx, "jjk.boss.endboss.none");
							Entity sourceEntity = ctx.getSource().getEntity();
							// Callers without a player entity, such as the console, pass null to
							// the hook.
							boolean handled = CaptureHooks.onCaptured(b, sourceEntity instanceof ServerPlayer sp ? sp : null);
							if (!handled) b.discard();
							return ok(ctx, handled ? "jjk.boss.endboss.captured_hook" : "jjk.boss.endboss.captured_discarded");
						}))
						.then(Commands.literal("status").executes(ctx -> {
							ServerLevel level = level(ctx);
							Ouroboros b = OuroborosFight.boss(level);
							// With no boss alive, the status reply reports the remaining countdown
							// instead of phase and health.
							if (b == null) return ok(ctx, "jjk.boss.endboss.status_none", OuroborosFight.countdown(level));
							return ok(ctx, b.enraged() ? "jjk.boss.endboss.status_enraged" : "jjk.boss.endboss.status",
									b.phaseName(), (int) b.getHealth(), (int) b.getMaxHealth());
						}))));
	}

	private static int spawn(CommandContext<CommandSourceStack> ctx) {
		ServerLevel level = level(ctx);
		if (level.getDragonFight() != null) {
			// In the End, restart the fight and cut the countdown to 2 ticks so the
			// fight itself spawns the boss.
			OuroborosFight.resetFight(level);
			OuroborosFight.skipCountdown(level, 2);
			return ok(ctx, "jjk.boss.endboss.erupts");
		}
		// If `create` yields null the command returns 0 without sending any message.
		Ouroboros b = ModEntities.OUROBOROS.get().create(level, EntitySpawnReason.COMMAND);
		if (b == null) return 0;
		// Uses the executing entity's position when there is one, otherwise the command source's
		// position.
		Vec3 at = ctx.getSource().getEntity() != null
				? ctx.getSource().getEntity().position() : ctx.getSource().getPosition();
		b.snapTo(at.x, at.y, at.z, 0, 0);
		// `setCenter` and `startEmerge` run before `addFreshEntity` so the boss joins the world
		// already configured; it emerges 12 blocks along +x from the center.
		b.setCenter(at);
		b.startEmerge(at.add(12, 0, 0));
		level.addFreshEntity(b);
		return ok(ctx, "jjk.boss.endboss.spawned");
	}

	/**
	 * Receives 40 when no argument is given; an explicit value is limited to 1..300 by the
	 * argument type.
	 */
	private static int skip(CommandContext<CommandSourceStack> ctx, int ticks) {
		OuroborosFight.skipCountdown(level(ctx), ticks);
		return ok(ctx, "jjk.boss.endboss.skipped");
	}

	private static ServerLevel level(CommandContext<CommandSourceStack> ctx) {
		Entity e = ctx.getSource().getEntity();
		// Prefers the executing entity's own server level and falls back to the source's level
		// when there is no entity or its level is not a `ServerLevel`.
		return e != null && e.level() instanceof ServerLevel sl ? sl : ctx.getSource().getLevel();
	}

	private static int ok(CommandContext<CommandSourceStack> ctx, String key, Object... args) {
		// The true flag lets the success message also be logged to other operators; returning 1
		// reports success to the dispatcher.
		ctx.getSource().sendSuccess(() -> Component.translatable(key, args), true);
		return 1;
	}

	private static int fail(CommandContext<CommandSourceStack> ctx, String key) {
		ctx.getSource().sendFailure(Component.translatable(key));
		// Returning 0 marks the command as failed.
		return 0;
	}

	private OuroborosSetup() {
	}
}
