// Stand-in for First Person Model (dev.tr7zw.firstperson.api.FirstPersonAPI): only the members this mod calls.
package dev.tr7zw.firstperson.api;

public class FirstPersonAPI {
}
