/*
 * Builds a SelritoOut tree eagerly in the constructor: each class directory becomes a TestClass,
 * each method directory beneath it a TestMethod, and each run directory a Run whose Log comes from
 * LogLoader. Directories at every level are visited in name order through sortFiles. A run without
 * a test.log, with a non-numeric directory name or with an unparsable log stops the whole load
 * with an exception.
 */
package io.selrito.logs;

import static com.google.common.base.Preconditions.checkNotNull;

import io.selrito.logs.SelritoOut.Run;
import io.selrito.logs.SelritoOut.TestClass;
import io.selrito.logs.SelritoOut.TestMethod;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import net.avcompris.commons3.databeans.DataBeans;

/**
 * Walks selritoOutDir/<testClass>/<testMethod>/<run>/test.log. Plain files at any level are
 * skipped, since only directories are listed.
 */
public class SelritoOutLoader {

	private final SelritoOut selritoOut;

	public SelritoOutLoader(final File selritoOutDir) throws IOException {

		checkNotNull(selritoOutDir, "selritoOutDir");

		if (!selritoOutDir.isDirectory()) {
			throw new FileNotFoundException("selritoOutDir should be a directory, but was: "
					+ selritoOutDir.getCanonicalPath());
		}

		final MutableSelritoOut selritoOut = DataBeans.instantiate(MutableSelritoOut.class) //
				.setDir(selritoOutDir);

		// Assigned before the walk; the tree is then filled in by mutating this same bean.
		this.selritoOut = selritoOut;

		final File[] testClassDirs = sortFiles(selritoOutDir.listFiles(f -> f.isDirectory()));

		for (final File testClassDir : testClassDirs) {

			final String testClassSimpleName = testClassDir.getName();

			final MutableTestClass testClass = DataBeans.instantiate(MutableTestClass.class) //
					.setSimpleName(testClassSimpleName);

			selritoOut.addToTestClasses(testClass);

			final File[] testMethodDirs = sortFiles(testClassDir.listFiles(f -> f.isDirectory()));

			for (final File testMethodDir : testMethodDirs) {

				final String testMethodName = testMethodDir.getName();

				final MutableTestMethod testMethod = DataBeans.instantiate(MutableTestMethod.class) //
						.setName(testMethodName);

				testClass.addToTestMethods(testMethod);

				final File[] runDirs = sortFiles(testMethodDir.listFiles(f -> f.isDirectory()));

				for (final File runDir : runDirs) {

					final File testLogFile = new File(runDir, "test.log");

					// Checked before the run is created, so a run directory without test.log
					// aborts the load instead of producing an empty Run.
					if (!testLogFile.isFile()) {

						throw new FileNotFoundException("Cannot find test.log: " + testLogFile.getCanonicalPath());
					}

					final String runDirName = runDir.getName();

					final MutableRun run = DataBeans.instantiate(MutableRun.class) //
							.setDirName(runDirName);

					testMethod.addToRuns(run);

					final long timeMillis;

					try {

						// Run directories must be named by a decimal long, e.g. "1500"; the same
						// text is also kept as dirName.
						timeMillis = Long.parseLong(runDirName);

					} catch (final NumberFormatException e) {

						throw new RuntimeException("Unable to parse timeMillis: " + runDirName);
					}

					run.setTimeMillis(timeMillis);

					// LogLoader receives the directory and resolves test.log inside it.
					run.setLog(new LogLoader(runDir).getLog());
				}
			}
		}
	}

	public SelritoOut getSelritoOut() {

		return selritoOut;
	}

	/**
	 * Writable DataBeans views used only while building; getSelritoOut exposes the getter-only
	 * interfaces.
	 */
	private interface MutableSelritoOut extends SelritoOut {

		MutableSelritoOut setDir(File dir);

		MutableSelritoOut addToTestClasses(TestClass testClass);
	}

	private interface MutableTestClass extends TestClass {

		MutableTestClass setSimpleName(String simpleName);

		MutableTestClass addToTestMethods(TestMethod testMethod);
	}

	private interface MutableTestMethod extends TestMethod {

		MutableTestMethod setName(String name);

		MutableTestMethod addToRuns(Run run);
	}

	private interface MutableRun extends Run {

		MutableRun setDirName(String dirName);

		MutableRun setTimeMillis(long timeMillis);

		MutableRun setLog(Log log);
	}

	/**
	 * Sorts in place and returns the same array, using plain String order: "9" sorts after "10",
	 * so run names come out in time order only when they have the same number of digits.
	 */
	private static File[] sortFiles(final File[] files) {

		Arrays.sort(files, new Comparator<File>() {

			@Override
			public int compare(final File f1, final File f2) {

				return f1.getName().compareTo(f2.getName());
			}
		});

		return files;
	}
}
