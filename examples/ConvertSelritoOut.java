/*
 * Works through the results tree in class, method, run order. Each run's flat log becomes an
 * ElaborateLog, which is written as XML and as YAML in the output folder and then read back from
 * both files before printing, so a summary line appears only once both round trips have loaded.
 * The intent count and the error flag come from the XML copy, and the success and failure counts
 * from the YAML copy.
 */
import io.selrito.logs.ElaborateLog;
import io.selrito.logs.ElaborateLogUtils;
import io.selrito.logs.SelritoOut;
import io.selrito.logs.SelritoOutLoader;
import io.selrito.logs.YamlLogDumper;
import io.selrito.logs.YamlLogLoader;

import java.io.File;

/**
 * Converts every run of a results folder to XML and YAML, loads both back, and prints one line per
 * run. Usage: ConvertSelritoOut <resultsDir> <outDir>
 */
public class ConvertSelritoOut {

	public static void main(final String[] args) throws Exception {

		// args[1] is read before args[0], so running with fewer than two arguments throws
		// ArrayIndexOutOfBoundsException before anything is loaded.
		final File outDir = new File(args[1]);

		outDir.mkdirs();

		final SelritoOut selritoOut = new SelritoOutLoader(new File(args[0])).getSelritoOut();

		for (final SelritoOut.TestClass testClass : selritoOut.getTestClasses()) {

			for (final SelritoOut.TestMethod testMethod : testClass.getTestMethods()) {

				for (final SelritoOut.Run run : testMethod.getRuns()) {

					final ElaborateLog log = ElaborateLogUtils.toElaborateLog(run.getLog());

					// Class, method and run folder name together keep file names distinct across
					// runs, e.g. LoginTest.testLogin.1772442900000.xml.
					final String baseName = testClass.getSimpleName() + "." + testMethod.getName() + "."
							+ run.getDirName();

					final File xmlFile = new File(outDir, baseName + ".xml");
					final File yamlFile = new File(outDir, baseName + ".yaml");

					ElaborateLogUtils.generateXML(log, xmlFile);
					YamlLogDumper.generateYAML(log, yamlFile);

					final ElaborateLog fromXML = ElaborateLogUtils.loadFromXML(xmlFile);
					final ElaborateLog fromYAML = new YamlLogLoader(yamlFile).getLog();

					System.out.println(testClass.getSimpleName() + " " + testMethod.getName() + " " + run.getDirName()
							+ ": intents=" + fromXML.getIntents().length
							+ " success=" + fromYAML.getSuccessCount()
							+ " failure=" + fromYAML.getFailureCount()
							+ " inError=" + fromXML.isInError());
				}
			}
		}
	}
}
