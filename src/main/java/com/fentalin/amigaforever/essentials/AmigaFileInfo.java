/*
 * Mutable record for one asset entry found under files/: its path, nesting depth, and flags set
 * while the entry is checked, copied and located on storage.
 */
package com.fentalin.amigaforever.essentials;

public class AmigaFileInfo {
	public String filename;
	public int level;
	public boolean isDir = false;
	public boolean hasChanged = false;
	public boolean foundOnSD;
	public boolean foundOnInternal;

	public AmigaFileInfo(String fname, int lev, boolean onSD, boolean onInternal) {
		filename = fname;
		level = lev;
		foundOnSD = onSD;
		foundOnInternal = onInternal;
	}

	public String getStrippedFilename() {
		// Strip the files/ if needed
		return filename.replaceFirst("^files/", "");
	}
}
