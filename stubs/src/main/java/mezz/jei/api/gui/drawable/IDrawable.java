// Stand-in for JEI (mezz.jei.api.gui.drawable.IDrawable): only the members this mod calls.
package mezz.jei.api.gui.drawable;

/** Something JEI draws, with a size. */
public interface IDrawable {
	int getWidth();

	int getHeight();
}
