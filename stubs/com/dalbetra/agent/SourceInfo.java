// Stand-in for the agent archive's SourceInfo annotation, which the source-info transform adds.
package com.dalbetra.agent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A class's name as compiled and its source file name, kept through minification. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SourceInfo {
  String name();

  String file();
}
