// Stand-in for FancyMenu (de.keksuccino.fancymenu.util.rendering.ui.contextmenu.v2.ContextMenu): only the members this mod calls.
package de.keksuccino.fancymenu.util.rendering.ui.contextmenu.v2;

public class ContextMenu {
}
