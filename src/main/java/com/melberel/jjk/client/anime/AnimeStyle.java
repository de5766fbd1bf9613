package com.melberel.jjk.client.anime;

import com.melberel.jjk.client.ClientConfig;

/**
 * The "anime effects" master switch plus the per-category overrides — the one place any client effect asks "should I fire?".
 * <p>
 * A category set to {@code DEFAULT} never shows the anime effect; {@code ANIME} always does; {@code FOLLOW} follows its parent
 * category (see {@link Category#parent()}) or, for a category without a parent, the master switch.
 */
public final class AnimeStyle {

	/** The effect families the anime toggle is split into, each with its config key and comment. */
	public enum Category {
		CE_AURA("animeCeAura", "Cursed energy auras: the glow round angry, fighting or charging users."),
		SHOW_OF_FORCE("animeShowOfForce",
				"Show of Force: the aura round the whole body and the cursed energy on the arms."),
		IMPACTS("animeImpacts", "Hits and impacts: punches, Black Flash, impact frames."),
		BEAMS("animeBeams", "Beams: Granite Blast, Pure Love, cannons and other beams."),
		ORBS("animeOrbs", "Orbs and spheres: Limitless' Blue, Red and Hollow Purple, cursed energy balls."),
		FIRE("animeFire", "Fire: Disaster Flames, Fuga, flame jets, meteors, explosions."),
		LIGHTNING("animeLightning", "Lightning: Kashimo, Mythical Beast Amber, every bolt and arc."),
		SLASHES("animeSlashes", "Slashes and cuts: Dismantle, Cleave, flying slashes, cutting planes."),
		BLOOD("animeBlood", "Blood techniques: Piercing Blood, blood orbs and streams."),
		SMOKE("animeSmoke", "Steam and smoke: Steam Sorcery's clouds, technique smoke."),
		SWARMS("animeSwarms", "Swarms: Cursed Cockroaches and other swarming insects."),
		METAL("animeMetal", "Metal and construction: Liquid Metal, Spike Bloom, True Sphere, Insect Armour."),
		TECHNIQUES("animeTechniques",
				"All other technique effects, and the default for every technique category above set to Follow."),
		DOMAINS("animeDomains", "Domain Expansions: openings, barriers and interiors."),
		SIMPLE_DOMAIN("animeSimpleDomain", "Simple Domains: Miwa's, Kusakabe's and the Zen'in style.");

		/**
		 * The key names the config entry for this category and the comment is its config comment,
		 * so renaming a key separates it from saved settings.
		 */
		public final String key;
		public final String comment;

		Category(String key, String comment) {
			this.key = key;
			this.comment = comment;
		}

		/** The category a FOLLOW setting defers to: DOMAINS for simple domains, TECHNIQUES for BEAMS..METAL, otherwise none. */
		public Category parent() {
			// Only SIMPLE_DOMAIN and BEAMS through METAL (by declaration order) have a parent, so
			// reordering or inserting constants moves categories in or out of the TECHNIQUES
			// range.
			return this == SIMPLE_DOMAIN ? DOMAINS
					: ordinal() >= BEAMS.ordinal() && ordinal() <= METAL.ordinal() ? TECHNIQUES : null;
		}
	}

	/** Old names for the first categories. */
	@Deprecated
	public static final class Aspect {
		public static final Category CE_AURA = Category.CE_AURA;
		public static final Category SHOW_OF_FORCE = Category.SHOW_OF_FORCE;
		public static final Category IMPACTS = Category.IMPACTS;
		public static final Category TECHNIQUES = Category.TECHNIQUES;
		public static final Category DOMAINS = Category.DOMAINS;

		private Aspect() {
		}
	}

	/** Whether the category is effectively anime right now: DEFAULT/ANIME force, FOLLOW defers to the parent or the master switch. */
	public static boolean on(Category c) {
		// Recursion ends after at most two levels, because a parent (DOMAINS or TECHNIQUES) has no
		// parent and falls back to the master switch.
		return switch (ClientConfig.get(ClientConfig.ANIME_ASPECTS.get(c))) {
			case DEFAULT -> false;
			case ANIME -> true;
			// A child set to FOLLOW under a parent set to FOLLOW ends at the master switch, e.g.
			// BEAMS=FOLLOW, TECHNIQUES=FOLLOW, ANIME_STYLE=true gives true.
			case FOLLOW -> c.parent() != null ? on(c.parent()) : ClientConfig.get(ClientConfig.ANIME_STYLE);
		};
	}

	private AnimeStyle() {
	}
}
