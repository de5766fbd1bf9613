// Stand-in for NeoForge (net.neoforged.neoforge.attachment.AttachmentType): only the members this mod calls.
package net.neoforged.neoforge.attachment;

public class AttachmentType<T> {
}
