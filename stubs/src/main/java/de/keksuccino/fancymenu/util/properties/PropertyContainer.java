// Stand-in for FancyMenu (de.keksuccino.fancymenu.util.properties.PropertyContainer): only the members this mod calls.
package de.keksuccino.fancymenu.util.properties;

public class PropertyContainer {
}
