// Stand-in, written for this project, for the YAML loading helper: hands on to SnakeYAML and
// returns its plain tree of Maps, Lists and scalars, with timestamps kept as the text written.
package com.avcompris.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Tag;

public abstract class SnakeYAMLUtils {

	public static Object loadYAML(final File yamlFile) throws IOException {

		try (InputStream is = Files.newInputStream(yamlFile.toPath());
				Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {

			return new Yaml(new TimestampsAsTextConstructor()).load(reader);
		}
	}

	private static final class TimestampsAsTextConstructor extends SafeConstructor {

		private TimestampsAsTextConstructor() {

			super(new LoaderOptions());

			yamlConstructors.put(Tag.TIMESTAMP, new ConstructYamlStr());
		}
	}
}
