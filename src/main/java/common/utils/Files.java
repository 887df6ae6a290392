package common.utils;

import java.io.File;

public class Files {
	/**
	 * Deletes the folder, everything it holds and the folder itself. A missing folder is no error.
	 */
	public static void deleteDirectory(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) deleteDirectory(child);
				else child.delete();
			}
		}
		dir.delete();
	}
}
