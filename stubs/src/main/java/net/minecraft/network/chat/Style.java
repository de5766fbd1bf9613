// Stand-in for Minecraft (net.minecraft.network.chat.Style): only the members this mod calls.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.Map;
import net.minecraft.ChatFormatting;

public final class Style {
	public static final Style EMPTY = new Style(null, false, false, false, false, false, null, null);

	private final TextColor color;
	private final boolean bold, italic, underlined, strikethrough, obfuscated;
	private final ClickEvent clickEvent;
	private final HoverEvent hoverEvent;

	private Style(TextColor color, boolean bold, boolean italic, boolean underlined, boolean strikethrough,
			boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent) {
		this.color = color;
		this.bold = bold;
		this.italic = italic;
		this.underlined = underlined;
		this.strikethrough = strikethrough;
		this.obfuscated = obfuscated;
		this.clickEvent = clickEvent;
		this.hoverEvent = hoverEvent;
	}

	public TextColor getColor() {
		return color;
	}

	public boolean isObfuscated() {
		return obfuscated;
	}

	public ClickEvent getClickEvent() {
		return clickEvent;
	}

	public HoverEvent getHoverEvent() {
		return hoverEvent;
	}

	public Style withColor(TextColor c) {
		return new Style(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
	}

	public Style withColor(int rgb) {
		return withColor(TextColor.fromRgb(rgb));
	}

	public Style withColor(ChatFormatting f) {
		return f == null ? withColor((TextColor) null) : withColor(TextColor.fromLegacyFormat(f));
	}

	/**
	 * Null is stored as false in this stub, so unset and off are the same; Minecraft keeps null so
	 * the value can come from the parent.
	 */
	public Style withBold(Boolean v) {
		return new Style(color, v != null && v, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
	}

	public Style withItalic(Boolean v) {
		return new Style(color, bold, v != null && v, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
	}

	public Style withUnderlined(Boolean v) {
		return new Style(color, bold, italic, v != null && v, strikethrough, obfuscated, clickEvent, hoverEvent);
	}

	public Style withObfuscated(Boolean v) {
		return new Style(color, bold, italic, underlined, strikethrough, v != null && v, clickEvent, hoverEvent);
	}

	public Style withClickEvent(ClickEvent e) {
		return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent);
	}

	public Style withHoverEvent(HoverEvent e) {
		return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e);
	}

	/**
	 * Returns the style unchanged because this stub keeps no shadow colour, while Minecraft gives
	 * it a zero shadow colour.
	 */
	public Style withoutShadow() {
		return this;
	}

	public Style applyFormat(ChatFormatting f) {
		return switch (f) {
			case BOLD -> withBold(true);
			case ITALIC -> withItalic(true);
			case UNDERLINE -> withUnderlined(true);
			case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated, clickEvent, hoverEvent);
			case OBFUSCATED -> withObfuscated(true);
			case RESET -> EMPTY;
			default -> withColor(f);
		};
	}

	public Style applyFormats(ChatFormatting... fs) {
		Style s = this;
		for (ChatFormatting f : fs) s = s.applyFormat(f);
		return s;
	}

	/** The style as the fields of a text component: its colour and each format that is on (no click or hover event). */
	public static final class Serializer {
		public static final MapCodec<Style> MAP_CODEC = new MapCodec<>() {
			@Override
			public <T> DataResult<Style> decode(DynamicOps<T> ops, Map<String, T> fields) {
				// Colour is read and written here as an integer RGB value, while Minecraft's codec
				// uses a colour name or a "#RRGGBB" string.
				return Codec.INT.optionalFieldOf("color").decode(ops, fields).map(color -> new Style(
						color.map(TextColor::fromRgb).orElse(null), flag(ops, fields, "bold"), flag(ops, fields, "italic"),
						flag(ops, fields, "underlined"), flag(ops, fields, "strikethrough"), flag(ops, fields, "obfuscated"),
						null, null));
			}

			@Override
			public <T> DataResult<Map<String, T>> encode(Style style, DynamicOps<T> ops, Map<String, T> fields) {
				if (style.color != null) fields.put("color", ops.createNumeric(style.color.getValue()));
				boolean[] on = {style.bold, style.italic, style.underlined, style.strikethrough, style.obfuscated};
				String[] names = {"bold", "italic", "underlined", "strikethrough", "obfuscated"};
				for (int i = 0; i < on.length; i++) if (on[i]) fields.put(names[i], ops.createBoolean(true));
				return DataResult.success(fields);
			}
		};

		private static <T> boolean flag(DynamicOps<T> ops, Map<String, T> fields, String name) {
			return Codec.BOOL.optionalFieldOf(name, false).decode(ops, fields).result().orElse(false);
		}

		private Serializer() {
		}
	}
}
