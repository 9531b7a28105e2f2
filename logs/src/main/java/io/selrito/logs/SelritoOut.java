/*
 * Getter-only tree of test classes, their methods and each method's runs, where each run carries
 * its loaded Log.
 */
package io.selrito.logs;

import java.io.File;

/**
 * structured data representation of the "selrito-out" folder
 */
public interface SelritoOut {

	File getDir();

	TestClass[] getTestClasses();

	interface TestClass {

		String getSimpleName();

		TestMethod[] getTestMethods();
	}

	interface TestMethod {

		String getName();

		Run[] getRuns();
	}

	interface Run {

		String getDirName();

		long getTimeMillis();

		Log getLog();
	}

}
