/*
 * The main transform, which InstrumentPlugin registers on every variant: each method of the app's
 * own classes tells the agent when it is entered.
 */
package com.dalbetra.instrument;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.android.build.api.instrumentation.InstrumentationParameters;

import org.gradle.api.provider.ListProperty;
import org.gradle.api.tasks.Input;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Calls {@code com.dalbetra.agent.Dalbetra.enter("<class>.<method>")} at the start of every method
 * with code in the classes of the app packages.
 */
public abstract class DalbetraVisitorFactory implements AsmClassVisitorFactory<DalbetraVisitorFactory.Params> {

  /** Set by InstrumentPlugin's configureAppPackages. */
  public interface Params extends InstrumentationParameters {
    /** The variant's namespace and applicationId; an unset one is "". */
    @Input
    ListProperty<String> getAppPackages();
  }

  /**
   * Scope ALL also hands in the dependencies' classes; only those under an app package, which the
   * app's library modules share, are the app's own. An empty package would need a name starting
   * with ".", so it matches nothing.
   */
  @Override
  public boolean isInstrumentable(ClassData classData) {
    String className = classData.getClassName();
    return getParameters().get().getAppPackages().get().stream()
        .anyMatch(pkg -> className.startsWith(pkg + "."));
  }

  @Override
  public ClassVisitor createClassVisitor(ClassContext classContext, ClassVisitor next) {
    final int api = getInstrumentationContext().getApiVersion().get();
    final String className = classContext.getCurrentClassData().getClassName();
    return new ClassVisitor(api, next) {
      @Override
      public MethodVisitor visitMethod(
          int access, String name, String descriptor, String signature, String[] exceptions) {
        final String site = className + "." + name;
        return new MethodVisitor(api, super.visitMethod(access, name, descriptor, signature, exceptions)) {
          @Override
          public void visitCode() {
            // visitCode comes only for methods with code, ahead of their first instruction.
            super.visitCode();
            super.visitLdcInsn(site);
            super.visitMethodInsn(
                Opcodes.INVOKESTATIC, "com/dalbetra/agent/Dalbetra", "enter", "(Ljava/lang/String;)V",
                false);
          }

          @Override
          public void visitMaxs(int maxStack, int maxLocals) {
            // COPY_FRAMES keeps the input's maximum stack, which the pushed site may exceed.
            super.visitMaxs(Math.max(maxStack, 1), maxLocals);
          }
        };
      }
    };
  }
}
