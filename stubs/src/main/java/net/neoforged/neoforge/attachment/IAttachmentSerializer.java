// Stand-in for NeoForge (net.neoforged.neoforge.attachment.IAttachmentSerializer): only the members this mod calls.
package net.neoforged.neoforge.attachment;

public class IAttachmentSerializer<T> {
}
