/*
 * Checks that SelritoOutLoader reads a results tree of class, method and run folders and orders
 * runs by time. It also checks that loading fails on a file, on a non-numeric run folder and on a
 * run folder without a test.log.
 */
package io.selrito.logs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.selrito.logs.SelritoOut.Run;
import io.selrito.logs.SelritoOut.TestClass;
import io.selrito.logs.SelritoOut.TestMethod;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SelritoOutLoaderTest {

	@TempDir
	File tempDir;

	@Test
	public void readsAResultsFolder() throws Exception {

		final File dir = new File("src/test/selrito_out_samples");

		final SelritoOut selritoOut = new SelritoOutLoader(dir).getSelritoOut();

		assertEquals(dir, selritoOut.getDir());

		final TestClass[] testClasses = selritoOut.getTestClasses();

		// The sample holds two classes, listed LoginTest then SearchTest.
		assertEquals(2, testClasses.length);
		assertEquals("LoginTest", testClasses[0].getSimpleName());
		assertEquals("SearchTest", testClasses[1].getSimpleName());

		final TestMethod testMethod = testClasses[1].getTestMethods()[0];

		assertEquals("testSearch", testMethod.getName());

		final Run run = testMethod.getRuns()[0];

		// A run's folder name is read as its timeMillis.
		assertEquals("1772443000000", run.getDirName());
		assertEquals(1772443000000L, run.getTimeMillis());
		assertEquals("com.example.shop.SearchTest", run.getLog().getTestClassName());
		assertEquals(12, run.getLog().getLogLines().length);
	}

	@Test
	public void sortsRunsAndRejectsWhatItCannotRead() throws Exception {

		final File methodDir = new File(tempDir, "FooTest/testFoo");

		// Run 200 is written before run 100, so the ascending order checked below comes from the
		// loader's sort, not from the order of creation.
		FileUtils.writeStringToFile(new File(methodDir, "200/test.log"), "200 intent: Second\n", UTF_8);
		FileUtils.writeStringToFile(new File(methodDir, "100/test.log"), "100 intent: First\n", UTF_8);

		final Run[] runs = new SelritoOutLoader(tempDir).getSelritoOut().getTestClasses()[0]
				.getTestMethods()[0].getRuns();

		assertEquals(100L, runs[0].getTimeMillis());
		assertEquals(200L, runs[1].getTimeMillis());

		// Pointing the loader at a file instead of a folder throws FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> new SelritoOutLoader(new File(methodDir, "100/test.log")));

		FileUtils.writeStringToFile(new File(methodDir, "latest/test.log"), "300 intent: Third\n", UTF_8);

		// A single run folder that is not named by a number makes the whole load fail with this
		// message.
		final RuntimeException e = assertThrows(RuntimeException.class, () -> new SelritoOutLoader(tempDir));
		assertEquals("Unable to parse timeMillis: latest", e.getMessage());

		FileUtils.forceMkdir(new File(methodDir, "400"));

		// Once an empty run folder 400 is added, the load throws FileNotFoundException instead.
		assertThrows(FileNotFoundException.class, () -> new SelritoOutLoader(tempDir));
	}
}
