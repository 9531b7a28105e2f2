// Stand-in, written for this project, for the Yaml node interface: the members that
// SelritoYamlUtils.bindSnakeYaml implements over a plain tree of Maps, Lists and scalars.
package net.avcompris.commons3.yaml;

public interface Yaml {

	Iterable<Yaml> items();

	boolean has(Object key);

	Yaml get(Object key);

	String asString();

	int asInt();

	long asLong();
}
