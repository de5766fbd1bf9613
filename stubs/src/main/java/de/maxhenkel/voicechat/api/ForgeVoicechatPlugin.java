// Stand-in for Simple Voice Chat (de.maxhenkel.voicechat.api.ForgeVoicechatPlugin): only the members this mod calls.
package de.maxhenkel.voicechat.api;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface ForgeVoicechatPlugin {
}
