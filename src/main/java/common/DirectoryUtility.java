/*
 * Checks for and creates directories. A regular file at the path counts as absent for exists and
 * as a failure for mkdirs.
 */
package common;

import java.io.File;

public class DirectoryUtility {

	public static boolean exists(String target) {
		return exists(new File(target));
	}

	public static boolean exists(File target) {
		if (target.isDirectory() && target.exists())
			return true;
		return false;
	}

	public static boolean mkdirs(String target) {
		return mkdirs(new File(target));
	}

	/**
	 * static synchronized lets only one thread at a time create directories through this method.
	 */
	public static synchronized boolean mkdirs(File target) {
		if (target.exists() && target.isDirectory())
			return true;
		else if (target.mkdirs())
			return true;
		else
			return false;
	}

}
