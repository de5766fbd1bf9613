// Stand-in for Minecraft (net.minecraft.network.chat.ComponentSerialization): only the members this mod calls.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
	/**
	 * A text component as a map: "text", or "translate" with its "fallback" and arguments ("with"), its style's
	 * fields, and the components appended to it ("extra").
	 */
	public static final Codec<Component> CODEC = new Codec<>() {
		@Override
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component c) {
			// Always builds a map, even for unstyled literal text without siblings, which
			// Minecraft writes as a bare string.
			Map<String, T> fields = new LinkedHashMap<>();
			if (c.getContents() instanceof TranslatableContents t) {
				fields.put("translate", ops.createString(t.getKey()));
				if (t.getFallback() != null) fields.put("fallback", ops.createString(t.getFallback()));
				List<T> args = new ArrayList<>();
				for (Object a : t.getArgs()) {
					args.add(switch (a) {
						case Component arg -> encodeStart(ops, arg).getOrThrow();
						case Number n -> ops.createNumeric(n);
						case Boolean b -> ops.createBoolean(b);
						default -> ops.createString(String.valueOf(a));
					});
				}
				if (!args.isEmpty()) fields.put("with", ops.createList(args));
			} else {
				fields.put("text", ops.createString(c.getContents().text()));
			}
			Style.Serializer.MAP_CODEC.encode(c.getStyle(), ops, fields);
			if (!c.getSiblings().isEmpty()) fields.put("extra", listOf().encodeStart(ops, c.getSiblings()).getOrThrow());
			return DataResult.success(ops.createMap(fields));
		}

		@Override
		public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
			var text = ops.getStringValue(input).result();
			if (text.isPresent()) return DataResult.success(Component.literal(text.get()));
			return ops.getMap(input).flatMap(fields -> {
				MutableComponent c;
				if (fields.containsKey("translate")) {
					List<Object> args = new ArrayList<>();
					for (T a : ops.getList(fields.getOrDefault("with", ops.createList(List.of()))).result().orElse(List.of())) {
						args.add(ops.getMap(a).result().isPresent() ? parse(ops, a).result().orElse(null)
								: ops.getStringValue(a).result().<Object>map(s -> s).or(() -> ops.getNumberValue(a).result())
										.orElse(null));
					}
					// A translate value that is not a string gives an empty key here, where
					// Minecraft returns a decoding error.
					c = Component.translatableWithFallback(Codec.STRING.parse(ops, fields.get("translate")).result().orElse(""),
							Codec.STRING.optionalFieldOf("fallback").decode(ops, fields).result().flatMap(o -> o).orElse(null),
							args.toArray());
				} else {
					DataResult<String> literal = Codec.STRING.fieldOf("text").decode(ops, fields);
					if (literal.error().isPresent()) return DataResult.error(literal.error()::get);
					c = Component.literal(literal.getOrThrow());
				}
				DataResult<Style> style = Style.Serializer.MAP_CODEC.decode(ops, fields);
				DataResult<List<Component>> extra = listOf().optionalFieldOf("extra", List.of()).decode(ops, fields);
				return style.flatMap(s -> extra.map(e -> {
					c.setStyle(s);
					e.forEach(c::append);
					return (Component) c;
				}));
			});
		}
	};
	/** Components travel as their plain text. */
	public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
			(buf, c) -> ByteBufCodecs.STRING_UTF8.encode(buf, c.getString()),
			buf -> Component.literal(ByteBufCodecs.STRING_UTF8.decode(buf)));
	/**
	 * Identical to STREAM_CODEC, so style, translation key and siblings are lost; Minecraft's
	 * trusted codec carries the whole component.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;

	private ComponentSerialization() {
	}
}
