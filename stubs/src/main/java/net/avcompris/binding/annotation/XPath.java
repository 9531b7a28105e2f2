// Stand-in, written for this project, for the XPath binding annotation that the logs module
// reads: the XPath expression of a getter, relative to the element its interface is bound to.
package net.avcompris.binding.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XPath {

	String value();
}
