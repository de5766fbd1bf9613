// Stand-in for Minecraft (net.minecraft.world.level.block.ColorSet): only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.function.Function;
import net.minecraft.world.item.DyeColor;

/** One value for each of the sixteen dye colours. */
public final class ColorSet<T> {
	private final T white;
	private final T orange;
	private final T magenta;
	private final T lightBlue;
	private final T yellow;
	private final T lime;
	private final T pink;
	private final T gray;
	private final T lightGray;
	private final T cyan;
	private final T purple;
	private final T blue;
	private final T brown;
	private final T green;
	private final T red;
	private final T black;

	public ColorSet(Function<String, T> factory) {
		this.white = factory.apply("white");
		this.orange = factory.apply("orange");
		this.magenta = factory.apply("magenta");
		this.lightBlue = factory.apply("lightBlue");
		this.yellow = factory.apply("yellow");
		this.lime = factory.apply("lime");
		this.pink = factory.apply("pink");
		this.gray = factory.apply("gray");
		this.lightGray = factory.apply("lightGray");
		this.cyan = factory.apply("cyan");
		this.purple = factory.apply("purple");
		this.blue = factory.apply("blue");
		this.brown = factory.apply("brown");
		this.green = factory.apply("green");
		this.red = factory.apply("red");
		this.black = factory.apply("black");
	}

	public T white() {
		return white;
	}

	public T orange() {
		return orange;
	}

	public T magenta() {
		return magenta;
	}

	public T lightBlue() {
		return lightBlue;
	}

	public T yellow() {
		return yellow;
	}

	public T lime() {
		return lime;
	}

	public T pink() {
		return pink;
	}

	public T gray() {
		return gray;
	}

	public T lightGray() {
		return lightGray;
	}

	public T cyan() {
		return cyan;
	}

	public T purple() {
		return purple;
	}

	public T blue() {
		return blue;
	}

	public T brown() {
		return brown;
	}

	public T green() {
		return green;
	}

	public T red() {
		return red;
	}

	public T black() {
		return black;
	}

	public List<T> asList() {
		return List.of(white, orange, magenta, lightBlue, yellow, lime, pink, gray, lightGray, cyan, purple, blue, brown, green, red, black);
	}

	public T pick(DyeColor color) {
		return asList().get(color.ordinal());
	}
}
