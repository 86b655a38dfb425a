/*
 * Builds a multi-module layout on disk: root r with app and lib, module ext outside r, and extra
 * source folders beside r. It applies AGP and the plugin to app, fires projectsEvaluated so the
 * plugin fills in the task, runs the task's actions directly and compares the listing line by
 * line. A second test calls the plugin's static build-output checks and its BuildFolders spec on a
 * small tree.
 */
package com.dalbetra.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.android.build.api.dsl.ApplicationExtension;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.GradleInternal;
import org.gradle.api.internal.TaskInternal;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ownership listing on a layout made here, and the build-output rules its walk rests on. */
class OwnedSitesTest {

  static void write(Path file, String text) throws Exception {
    Files.createDirectories(file.getParent());
    Files.writeString(file, text);
  }

  /**
   * Root r with modules app and lib, module ext outside r, and one source folder beside r for
   * each of app and lib that no tree covers; runs dalbetraOwnedSites and returns its listing.
   */
  static List<String> listing(Path dir, boolean isolated) throws Exception {
    Path r = dir.resolve("r");
    // A build script beside app/build makes that folder build output, so Gen.kt is left out of the
    // listing.
    write(r.resolve("app/build.gradle"), "");
    write(r.resolve("app/src/main/java/com/example/app/Main.kt"), "package com.example.app\n");
    // The file lies outside its package's path and has a comment line before the package line and
    // a semicolon after it. It is still listed as com/example/app/ui/Moved.kt.
    write(r.resolve("app/src/main/java/Moved.kt"), "// moved\npackage com.example.app.ui;\n");
    write(r.resolve("app/build/generated/Gen.kt"), "package gen\n");
    write(r.resolve(".idea/Hidden.kt"), "package hidden\n");
    // With no package line, the listing falls back to the bare file name.
    write(r.resolve("lib/src/main/java/NoPackage.kt"), "fun main() {}\n");
    // lib/tools has a build script, so Out.kt under lib/tools/build is build output and is not
    // listed.
    write(r.resolve("lib/tools/build.gradle"), "");
    write(r.resolve("lib/tools/build/Out.kt"), "package out\n");
    write(dir.resolve("ext/src/Ext.kt"), "package com.example.ext\n");
    // Source folders outside r that no tree covers; they are reported relative to r as ../appExtra
    // and ../libExtra.
    Files.createDirectories(dir.resolve("appExtra"));
    Files.createDirectories(dir.resolve("libExtra"));

    Project root = ProjectBuilder.builder().withProjectDir(r.toFile()).withName("r").build();
    Project lib = ProjectBuilder.builder().withParent(root).withProjectDir(r.resolve("lib").toFile())
        .withName("lib").build();
    ProjectBuilder.builder().withParent(root).withProjectDir(dir.resolve("ext").toFile())
        .withName("ext").build();
    Project app = ProjectBuilder.builder().withParent(root).withProjectDir(r.resolve("app").toFile())
        .withName("app").build();
    // The java plugin gives lib a source set, so its extra folder is seen through
    // SourceSetContainer.
    lib.getPluginManager().apply("java");
    lib.getExtensions().getByType(SourceSetContainer.class).getByName("main").getJava()
        .srcDir(dir.resolve("libExtra"));
    System.setProperty("dalbetra.agent.aar", dir.resolve("agent.aar").toString());
    app.getPluginManager().apply("com.android.application");
    ApplicationExtension android = app.getExtensions().getByType(ApplicationExtension.class);
    android.setNamespace("com.example.app");
    android.setCompileSdk(34);
    android.getSourceSets().getByName("main").getJava().srcDir(dir.resolve("appExtra"));
    // With true, only app's unseen folder is reported and Ext.kt drops out, while NoPackage.kt
    // under r/lib is still listed.
    app.getExtensions().getExtraProperties().set("dalbetra.isolated-projects", isolated);
    app.getPluginManager().apply("com.dalbetra.instrument");
    ((ProjectInternal) app).evaluate();
    GradleInternal gradle = (GradleInternal) app.getGradle();
    // The plugin fills in the task only after evaluation, and ProjectBuilder never fires
    // projectsEvaluated by itself.
    gradle.getBuildListenerBroadcaster().projectsEvaluated(gradle);
    Task task = app.getTasks().getByName("dalbetraOwnedSites");
    ((TaskInternal) task).getActions().forEach(a -> a.execute(task));
    File out = ((OwnedSitesTask) task).getOutputDir().file("dalbetra/owned-sites.txt").get().getAsFile();
    return Files.readAllLines(out.toPath());
  }

  @Test
  void listsKotlinSitesOfAllModulesAndUnseenFolders(@TempDir Path dir) throws Exception {
    // There are four modules: r, lib, ext and app. Sites are sorted as strings, so "NoPackage.kt"
    // comes before "com/…" because 'N' (78) sorts below 'c' (99).
    assertEquals(
        List.of(
            "# 4 modules, 0 included builds, 1 Gradle homes excluded",
            "# unseen :app ../appExtra",
            "# unseen :lib ../libExtra",
            "NoPackage.kt",
            "com/example/app/Main.kt",
            "com/example/app/ui/Moved.kt",
            "com/example/ext/Ext.kt"),
        listing(dir, false));
  }

  @Test
  void underIsolatedProjectsChecksOnlyThisModule(@TempDir Path dir) throws Exception {
    assertEquals(
        List.of(
            "# 1 modules, 0 included builds, 1 Gradle homes excluded",
            "# unseen :app ../appExtra",
            "NoPackage.kt",
            "com/example/app/Main.kt",
            "com/example/app/ui/Moved.kt"),
        listing(dir, true));
  }

  @Test
  void buildOutputRules(@TempDir Path r) throws Exception {
    write(r.resolve("app/build.gradle.kts"), "");
    write(r.resolve("app/src/build/Keep.kt"), "");
    write(r.resolve("app/build/gen/Gen.kt"), "");
    // A folder counts only if it is named build and has build.gradle or build.gradle.kts beside
    // it, as app/build.gradle.kts is here.
    assertTrue(InstrumentPlugin.isBuildOutputDir(r.resolve("app/build")));
    assertFalse(InstrumentPlugin.isBuildOutputDir(r.resolve("app/src/build")), "no script beside");
    assertFalse(InstrumentPlugin.isBuildOutputDir(r.resolve("app/gen")), "not named build");
    // Every folder from the root down to the path is checked, so app/build between r and
    // app/build/gen counts.
    assertTrue(InstrumentPlugin.containsBuildOutputBetween(r, r.resolve("app/build/gen")));
    assertFalse(InstrumentPlugin.containsBuildOutputBetween(r, r.resolve("app/src/build")));
    assertFalse(InstrumentPlugin.containsBuildOutputBetween(r.resolve("app/build/gen"),
        r.resolve("app/build/gen/x")), "the root's own ancestors are not checked");
    // A path outside the root gives false, even when it is build output.
    assertFalse(InstrumentPlugin.containsBuildOutputBetween(r.resolve("lib"), r.resolve("app/build")));

    // The spec cuts build output directories only: not a regular file named build.
    write(r.resolve("tool/build.gradle"), "");
    write(r.resolve("tool/build"), "");
    InstrumentPlugin.BuildFolders spec = new InstrumentPlugin.BuildFolders();
    List<String> matched = new ArrayList<>();
    // The visit passes every file and folder under r to the spec; only app/build matches, not
    // tool/build, which is a regular file.
    ProjectBuilder.builder().withProjectDir(r.toFile()).build().fileTree(r).visit(e -> {
      if (spec.isSatisfiedBy(e)) {
        matched.add(e.getRelativePath().getPathString());
      }
    });
    assertEquals(List.of("app/build"), matched);
  }
}
