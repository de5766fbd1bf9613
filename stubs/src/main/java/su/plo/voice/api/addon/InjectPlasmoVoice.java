// Stand-in for Plasmo Voice (su.plo.voice.api.addon.InjectPlasmoVoice): only the members this mod calls.
package su.plo.voice.api.addon;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface InjectPlasmoVoice {
}
