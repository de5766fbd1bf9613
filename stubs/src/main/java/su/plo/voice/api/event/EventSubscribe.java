// Stand-in for Plasmo Voice (su.plo.voice.api.event.EventSubscribe): only the members this mod calls.
package su.plo.voice.api.event;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface EventSubscribe {
}
