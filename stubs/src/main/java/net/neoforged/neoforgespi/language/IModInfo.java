// Stand-in for NeoForge (net.neoforged.neoforgespi.language.IModInfo): only the members this mod calls.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
	String getVersion();

	String getDescription();

	/** The info a ModContainer made here carries. */
	record Simple(String version, String description) implements IModInfo {
		@Override
		public String getVersion() {
			return version;
		}

		@Override
		public String getDescription() {
			return description;
		}
	}
}
