// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization.codecs.RecordCodecBuilder): only the members this mod calls.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * One field of a record codec: the field's codec and the getter that reads it from the record O; once the
 * constructor is applied, the codec of all the record's fields (with no getter).
 */
public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
	private final Function<O, F> getter;
	private final MapCodec<F> field;

	public RecordCodecBuilder(Function<O, F> getter, MapCodec<F> field) {
		this.getter = getter;
		this.field = field;
	}

	public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
		return mapCodec(builder).codec();
	}

	@SuppressWarnings("unchecked")
	public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
		return ((RecordCodecBuilder<O, O>) builder.apply(new Instance<>())).field;
	}

	/** The "box" type of record fields for O. */
	public interface Mu<O> {
	}

	/** Groups fields and applies the record's constructor. */
	@SuppressWarnings("unchecked")
	public static final class Instance<O> implements Applicative<Mu<O>, Instance.Mu<O>> {
		/** The applicative's own marker. */
		public interface Mu<O> {
		}

		/**
		 * The record made by make from its fields: each field is read from the map in turn, and written from the
		 * record through its getter.
		 */
		@Override
		public <R> App<RecordCodecBuilder.Mu<O>, R> applyAll(List<App<RecordCodecBuilder.Mu<O>, ?>> fields,
				Function<Object[], R> make) {
			List<RecordCodecBuilder<O, Object>> builders = fields.stream().map(f -> (RecordCodecBuilder<O, Object>) f).toList();
			return new RecordCodecBuilder<>(null, new MapCodec<>() {
				@Override
				public <T> DataResult<R> decode(DynamicOps<T> ops, Map<String, T> map) {
					Object[] values = new Object[builders.size()];
					for (int i = 0; i < values.length; i++) {
						DataResult<Object> r = builders.get(i).field.decode(ops, map);
						// Stops at the first failing field and reports only its message;
						// DataFixerUpper decodes every field and joins the messages of all that
						// fail.
						if (r.error().isPresent()) return DataResult.error(r.error()::get);
						values[i] = r.getOrThrow();
					}
					return DataResult.success(make.apply(values));
				}

				@Override
				public <T> DataResult<Map<String, T>> encode(R record, DynamicOps<T> ops, Map<String, T> map) {
					DataResult<Map<String, T>> out = DataResult.success(map);
					for (RecordCodecBuilder<O, Object> b : builders)
						out = out.flatMap(m -> b.field.encode(b.getter.apply((O) record), ops, m));
					return out;
				}
			});
		}

		public <T1> Products.P1<RecordCodecBuilder.Mu<O>, T1> group(App<RecordCodecBuilder.Mu<O>, T1> t1) {
			return new Products.P1<>(t1);
		}

		public <T1, T2> Products.P2<RecordCodecBuilder.Mu<O>, T1, T2> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2) {
			return new Products.P2<>(t1, t2);
		}

		public <T1, T2, T3> Products.P3<RecordCodecBuilder.Mu<O>, T1, T2, T3> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2, App<RecordCodecBuilder.Mu<O>, T3> t3) {
			return new Products.P3<>(t1, t2, t3);
		}

		public <T1, T2, T3, T4> Products.P4<RecordCodecBuilder.Mu<O>, T1, T2, T3, T4> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2, App<RecordCodecBuilder.Mu<O>, T3> t3, App<RecordCodecBuilder.Mu<O>, T4> t4) {
			return new Products.P4<>(t1, t2, t3, t4);
		}

		public <T1, T2, T3, T4, T5> Products.P5<RecordCodecBuilder.Mu<O>, T1, T2, T3, T4, T5> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2, App<RecordCodecBuilder.Mu<O>, T3> t3, App<RecordCodecBuilder.Mu<O>, T4> t4, App<RecordCodecBuilder.Mu<O>, T5> t5) {
			return new Products.P5<>(t1, t2, t3, t4, t5);
		}

		public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> Products.P13<RecordCodecBuilder.Mu<O>, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2, App<RecordCodecBuilder.Mu<O>, T3> t3, App<RecordCodecBuilder.Mu<O>, T4> t4, App<RecordCodecBuilder.Mu<O>, T5> t5, App<RecordCodecBuilder.Mu<O>, T6> t6, App<RecordCodecBuilder.Mu<O>, T7> t7, App<RecordCodecBuilder.Mu<O>, T8> t8, App<RecordCodecBuilder.Mu<O>, T9> t9, App<RecordCodecBuilder.Mu<O>, T10> t10, App<RecordCodecBuilder.Mu<O>, T11> t11, App<RecordCodecBuilder.Mu<O>, T12> t12, App<RecordCodecBuilder.Mu<O>, T13> t13) {
			return new Products.P13<>(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13);
		}
	}
}
