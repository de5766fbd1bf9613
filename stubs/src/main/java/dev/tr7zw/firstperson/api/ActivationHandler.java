// Stand-in for First Person Model (dev.tr7zw.firstperson.api.ActivationHandler): only the members this mod calls.
package dev.tr7zw.firstperson.api;

/** Says when the first-person model should stand aside. */
@FunctionalInterface
public interface ActivationHandler {
	boolean preventFirstperson();
}
