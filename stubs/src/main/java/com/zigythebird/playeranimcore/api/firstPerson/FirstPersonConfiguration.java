// Stand-in for the player animation library (com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration): only the members this mod calls.
package com.zigythebird.playeranimcore.api.firstPerson;

/** Which arms, items and armor are drawn in first person. */
public class FirstPersonConfiguration {
	private boolean showRightArm = true;
	private boolean showLeftArm = true;
	private boolean showRightItem = true;
	private boolean showLeftItem = true;
	private boolean showArmor = true;

	public FirstPersonConfiguration setShowRightArm(boolean v) { showRightArm = v; return this; }
	public FirstPersonConfiguration setShowLeftArm(boolean v) { showLeftArm = v; return this; }
	public FirstPersonConfiguration setShowRightItem(boolean v) { showRightItem = v; return this; }
	public FirstPersonConfiguration setShowLeftItem(boolean v) { showLeftItem = v; return this; }
	public FirstPersonConfiguration setShowArmor(boolean v) { showArmor = v; return this; }
}
