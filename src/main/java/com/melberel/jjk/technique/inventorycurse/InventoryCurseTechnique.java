package com.melberel.jjk.technique.inventorycurse;

import com.melberel.jjk.gear.CurseStorage;
import com.melberel.jjk.gear.Gear;
import com.melberel.jjk.gear.InventoryCurseItem;
import com.melberel.jjk.registry.ModAttachments;
import com.melberel.jjk.sorcerer.Grade;
import com.melberel.jjk.sorcerer.SorcererData;
import com.melberel.jjk.technique.CursedTechnique;
import com.melberel.jjk.technique.Move;
import com.melberel.jjk.technique.MoveContext;
import com.melberel.jjk.technique.MoveRef;

/**
 * Toji Fushiguro's storage curse, worn by the player. Its 9-slot container holds weapons; one tap -
 * {@link #QUICK_DRAW} - draws the top weapon out of its mouth into his hand, swaps the held item for
 * it, or puts a cursed tool back.
 *
 * <p>Gating: the technique's moves stay locked until the curse is worn (see {@link #locked}).
 */
public final class InventoryCurseTechnique extends CursedTechnique {

	public static final String ID = "inventory_curse";
	public static final String QUICK_DRAW = "quick_draw";

	public InventoryCurseTechnique() {
		super(ID, "Inventory Curse");
		description("Toji's storage curse, coiled round you. Pull a weapon out of its mouth in a heartbeat.");
		colors(0x8E6A90, 0x3A2440);
		weight(0);
		noFlaunt();
		hungerMoves();

		addMove(Move.tap(QUICK_DRAW, "Quick Draw")
				.desc("Draw the top weapon from your Inventory Curse - or swap the one in your hand for the next, or put a cursed tool back")
				.unlock(Grade.UNGRADED).cost(0f).cooldownSeconds(0.5f).releaseDelay(-1)
				.onCast(InventoryCurseTechnique::quickDraw));
	}

	/** Locked while the curse is unworn: until then the loadout shows the technique and its move greyed and unselectable. */
	public static boolean locked(SorcererData d, MoveRef ref) {
		// Only moves of this technique are gated; a null ref is never locked.
		return ref != null && ID.equals(ref.tech()) && !d.curseWorn();
	}

	/** Refresh the curse-worn flag the lock logic reads. Call whenever the worn curse may have changed. */
	public static void noteWorn(net.minecraft.server.level.ServerPlayer p) {
		// Players without sorcerer data are skipped rather than given it.
		if (p.hasData(ModAttachments.SORCERER))
			p.getData(ModAttachments.SORCERER).setCurseWorn(!CurseStorage.worn(p).isEmpty());
	}

	/** What the curse can draw: anything with a weapon component, a cursed tool, or a projectile weapon. */
	public static boolean weapon(net.minecraft.world.item.ItemStack s) {
		return !s.isEmpty() && (s.has(net.minecraft.core.component.DataComponents.WEAPON)
				|| Gear.isAnyCursedTool(s)
				|| s.getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem);
	}

	/** Quick Draw: with empty hands, draw the top weapon; with an item in hand, swap it for the top; with a cursed tool in hand, put it back into a free slot. */
	static void quickDraw(MoveContext ctx) {
		if (!(ctx.caster() instanceof net.minecraft.server.level.ServerPlayer p)) return;
		String did = draw(p);
		com.melberel.jjk.JJK.devLog("[QuickDraw] {}: {}", p.getName().getString(), did);
	}

	/** Quick Draw's work. Returns what happened: "stowed", "drew" or "swapped", or on a dud
	 *  "none" (no curse worn), "empty" (no weapon inside) or "full" (nowhere to put the held item). */
	public static String draw(net.minecraft.server.level.ServerPlayer p) {
		net.minecraft.world.item.ItemStack curse = CurseStorage.worn(p);
		if (curse.isEmpty()) return fizzle(p, "none");

		net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> list =
				net.minecraft.core.NonNullList.withSize(9, net.minecraft.world.item.ItemStack.EMPTY);
		curse.getOrDefault(net.minecraft.core.component.DataComponents.CONTAINER,
				net.minecraft.world.item.component.ItemContainerContents.EMPTY).copyInto(list);

		net.minecraft.world.item.ItemStack held = p.getMainHandItem();
		String did;
		// A cursed tool in hand is always stowed, never swapped, even when the curse holds other
		// weapons.
		if (Gear.isAnyCursedTool(held)) {
			// A cursed tool in hand: put it back into the first free slot.
			int free = -1;
			for (int i = 0; i < list.size() && free < 0; i++) if (list.get(i).isEmpty()) free = i;
			if (free < 0) return fizzle(p, "full");
			// Stores a copy and then clears the hand, so the same stack never lives in both
			// places.
			list.set(free, held.copy());
			p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
			did = "stowed";
		} else {
			// Draw the first weapon in the curse.
			int top = -1;
			// The "top" weapon is the lowest-index slot that passes weapon(); non-weapons ahead of
			// it are skipped but kept.
			for (int i = 0; i < list.size() && top < 0; i++) if (weapon(list.get(i))) top = i;
			if (top < 0) return fizzle(p, "empty");
			// Swap only if the held item may be stored in the curse.
			if (!held.isEmpty() && !CurseStorage.fits(held)) return fizzle(p, "full");
			net.minecraft.world.item.ItemStack out = list.get(top);
			// Pack the remaining items (minus the drawn one) toward slot 0, the held item last.
			java.util.List<net.minecraft.world.item.ItemStack> rest = new java.util.ArrayList<>();
			// Packing closes the gap left by the drawn item: if slot 2 of [A,B,W,C] is drawn with
			// X in hand, the result is [A,B,C,X].
			for (int i = 0; i < list.size(); i++) if (i != top && !list.get(i).isEmpty()) rest.add(list.get(i));
			// There is always room for the held item, since drawing freed one of the 9 slots.
			if (!held.isEmpty()) rest.add(held.copy());
			for (int i = 0; i < list.size(); i++) list.set(i, i < rest.size() ? rest.get(i) : net.minecraft.world.item.ItemStack.EMPTY);
			p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, out);
			did = held.isEmpty() ? "drew" : "swapped";
		}

		// The container is written back only on success; every fizzle returns before this, leaving
		// the curse unchanged.
		curse.set(net.minecraft.core.component.DataComponents.CONTAINER,
				net.minecraft.world.item.component.ItemContainerContents.fromItems(list));
		InventoryCurseItem.gape(p, curse); // the shadow-mouth gapes wide as it spits / takes
		com.melberel.jjk.fx.Anim.play(p, "inv_draw");
		// A wet squish under an equip sound: leather when stowing, iron when drawing or swapping.
		net.minecraft.server.level.ServerLevel level = p.level();
		com.melberel.jjk.fx.Fx.sound(level, p.position(), net.minecraft.sounds.SoundEvents.SLIME_SQUISH_SMALL,
				0.7f, 0.9f + p.getRandom().nextFloat() * 0.2f);
		com.melberel.jjk.fx.Fx.sound(level, p.position(),
				did.equals("stowed") ? net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_LEATHER.value()
						: net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_IRON.value(), 0.8f, 1.2f);
		// Pushes the changed hand and curse item to the client right away.
		p.inventoryMenu.broadcastChanges();
		return did;
	}

	/** The dud: a click and a puff of smoke in front of him. */
	private static String fizzle(net.minecraft.server.level.ServerPlayer p, String why) {
		net.minecraft.server.level.ServerLevel level = p.level();
		com.melberel.jjk.fx.Fx.sound(level, p.position(), net.minecraft.sounds.SoundEvents.DISPENSER_FAIL,
				0.35f, 1.6f);
		com.melberel.jjk.fx.Fx.spawn(level, net.minecraft.core.particles.ParticleTypes.SMOKE,
				p.position().add(p.getLookAngle().scale(0.3)).add(0, 0.9, 0), 4, 0.12, 0.01);
		return why;
	}
}
