// Stand-in for FancyMenu (de.keksuccino.fancymenu.customization.layout.editor.LayoutEditorScreen): only the members this mod calls.
package de.keksuccino.fancymenu.customization.layout.editor;

public class LayoutEditorScreen {
}
