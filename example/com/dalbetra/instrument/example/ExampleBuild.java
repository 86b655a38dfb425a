/*
 * Does the host's part of an Android build, since neither Gradle nor an Android SDK can be had
 * here: makes the root and app projects with Gradle's ProjectBuilder, applies the real Android
 * Gradle plugin and then this plugin by its id, runs dalbetraOwnedSites, and runs each variant's
 * registered transforms with AGP's own engine over the classes that the variant's Java compile
 * task would have written.
 */
package com.dalbetra.instrument.example;

import com.android.build.api.dsl.ApplicationExtension;
import com.android.build.gradle.internal.instrumentation.AsmInstrumentationManager;
import com.android.build.gradle.internal.instrumentation.ClassesDataCache;
import com.android.build.gradle.internal.instrumentation.ClassesHierarchyResolver;
import com.android.build.gradle.internal.instrumentation.InstrumentationIssueHandler;
import com.android.build.gradle.tasks.TransformClassesWithAsmTask;
import com.dalbetra.instrument.OwnedSitesTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.GradleInternal;
import org.gradle.api.internal.TaskInternal;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.tasks.compile.JavaCompile;
import org.gradle.testfixtures.ProjectBuilder;

/** Usage: ExampleBuild <project dir> <namespace> [applicationId]; the app module is <dir>/app. */
public final class ExampleBuild {

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: ExampleBuild <project dir> <namespace> [applicationId]");
      System.exit(2);
    }
    File dir = new File(args[0]).getAbsoluteFile();
    Project root = ProjectBuilder.builder().withProjectDir(dir).withName(dir.getName()).build();
    Project app = ProjectBuilder.builder().withParent(root).withProjectDir(new File(dir, "app"))
        .withName("app").build();
    app.getPluginManager().apply("com.android.application");
    ApplicationExtension android = app.getExtensions().getByType(ApplicationExtension.class);
    android.setNamespace(args[1]);
    if (args.length > 2) {
      android.getDefaultConfig().setApplicationId(args[2]);
    }
    android.setCompileSdk(34);
    android.getBuildTypes().getByName("release").setMinifyEnabled(true);
    app.getPluginManager().apply("com.dalbetra.instrument");
    // AGP runs its variant callbacks on evaluation; ProjectBuilder never fires projectsEvaluated.
    ((ProjectInternal) app).evaluate();
    GradleInternal gradle = (GradleInternal) app.getGradle();
    gradle.getBuildListenerBroadcaster().projectsEvaluated(gradle);

    Task owned = app.getTasks().findByName("dalbetraOwnedSites");
    if (owned != null) {
      ((TaskInternal) owned).getActions().forEach(action -> action.execute(owned));
      File listing =
          ((OwnedSitesTask) owned).getOutputDir().file("dalbetra/owned-sites.txt").get().getAsFile();
      System.out.println("ownership listing " + listing + ":");
      System.out.print(Files.readString(listing.toPath()));
    }
    for (TransformClassesWithAsmTask task : app.getTasks().withType(TransformClassesWithAsmTask.class)) {
      String variant = task.getVariantName();
      // The task's own input collection waits for tasks that never run here; the Java compile
      // task's destination is where they would put the classes.
      JavaCompile javac = (JavaCompile) app.getTasks().getByName(
          "compile" + Character.toUpperCase(variant.charAt(0)) + variant.substring(1) + "JavaWithJavac");
      File in = javac.getDestinationDirectory().get().getAsFile();
      if (!in.isDirectory()) {
        System.out.printf("%s: no classes in %s; compile the app's classes there first%n", variant, in);
        continue;
      }
      File out = instrument(task, in);
      try (Stream<java.nio.file.Path> files = Files.walk(out.toPath())) {
        long classes = files.filter(f -> f.toString().endsWith(".class")).count();
        System.out.printf("%s: %d classes from %s written to %s%n", variant, classes, in, out);
      }
    }
    // ProjectBuilder's services leave threads running that would keep the JVM alive.
    System.exit(0);
  }

  /** Runs the task's transforms over the classes in {@code in}, as the task does; returns its output. */
  public static File instrument(TransformClassesWithAsmTask task, File in) throws Exception {
    File out = task.getClassesOutputDir().get().getAsFile();
    try (ClassesDataCache cache = new ClassesDataCache();
        InstrumentationIssueHandler issues = new InstrumentationIssueHandler();
        AsmInstrumentationManager manager = new AsmInstrumentationManager(
            task.getVisitorsList().get(), task.getAsmApiVersion().get(),
            new ClassesHierarchyResolver.Builder(cache).addProjectSources(in).build(), issues,
            task.getFramesComputationMode().get(), task.getExcludes().get(), List.of())) {
      manager.instrumentClassesFromDirectoryToDirectory(in, out);
    }
    return out;
  }
}
