// Stand-in for FancyMenu (de.keksuccino.fancymenu.customization.background.MenuBackgroundBuilder): only the members this mod calls.
package de.keksuccino.fancymenu.customization.background;

public class MenuBackgroundBuilder<T> {
}
