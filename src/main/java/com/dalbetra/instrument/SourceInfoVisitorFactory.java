/*
 * The source-info transform, which InstrumentPlugin registers on minifying variants only: the code
 * shrinker renames classes and drops their source file names, so each class keeps both in an
 * annotation that the agent reads to map a backtrace frame back to its source.
 */
package com.dalbetra.instrument;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.android.build.api.instrumentation.InstrumentationParameters;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;

/**
 * Gives every class with a source file attribute a runtime-visible
 * {@code @com.dalbetra.agent.SourceInfo(name = "<class as compiled>", file = "<source file>")}.
 */
public abstract class SourceInfoVisitorFactory
    implements AsmClassVisitorFactory<InstrumentationParameters.None> {

  @Override
  public boolean isInstrumentable(ClassData classData) {
    return true;
  }

  @Override
  public ClassVisitor createClassVisitor(ClassContext classContext, ClassVisitor next) {
    final String className = classContext.getCurrentClassData().getClassName();
    return new ClassVisitor(getInstrumentationContext().getApiVersion().get(), next) {
      @Override
      public void visitSource(String source, String debug) {
        super.visitSource(source, debug);
        // visitSource also comes for a class with only a debug extension, so source may be null.
        if (source != null) {
          AnnotationVisitor info = super.visitAnnotation("Lcom/dalbetra/agent/SourceInfo;", true);
          info.visit("name", className);
          info.visit("file", source);
          info.visitEnd();
        }
      }
    };
  }
}
