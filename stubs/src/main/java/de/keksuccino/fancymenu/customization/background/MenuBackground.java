// Stand-in for FancyMenu (de.keksuccino.fancymenu.customization.background.MenuBackground): only the members this mod calls.
package de.keksuccino.fancymenu.customization.background;

public class MenuBackground<T> {
}
