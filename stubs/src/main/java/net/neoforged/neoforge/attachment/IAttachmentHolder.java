// Stand-in for NeoForge (net.neoforged.neoforge.attachment.IAttachmentHolder): only the members this mod calls.
package net.neoforged.neoforge.attachment;

public interface IAttachmentHolder {
}
