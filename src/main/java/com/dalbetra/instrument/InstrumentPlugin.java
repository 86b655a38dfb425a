/*
 * Sets up an Android application build so that every variant's classes pass through bytecode
 * transforms, and a generated ownership listing is packed into the app assets. apply checks that
 * the AGP variant API is present and adds the agent archive as a dependency. It can also register
 * the ownership task, then for each variant it registers transforms, sets frame computation and
 * wires the task output into assets. Most AGP calls go through reflection helpers that return null
 * when a method is absent, so one code path serves several AGP versions. The ownership task's
 * Kotlin file trees and unseen-directory list are computed after evaluation, then pushed into the
 * task through configure.
 */
package com.dalbetra.instrument;

import com.android.build.api.instrumentation.FramesComputationMode;
import com.android.build.api.instrumentation.InstrumentationScope;
import com.android.build.api.variant.ApplicationAndroidComponentsExtension;
import com.android.build.api.variant.SourceDirectories;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.file.ConfigurableFileTree;
import org.gradle.api.file.FileTreeElement;
import org.gradle.api.initialization.IncludedBuild;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Provider;
import org.gradle.api.specs.Spec;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.TaskProvider;

/**
 * Gradle plugin for Android application projects (AGP 7.0+): adds the agent aar as an
 * {@code implementation} dependency and registers the {@link DalbetraVisitorFactory} transform on
 * every application variant, plus the {@link SourceInfoVisitorFactory} transform when minification
 * is enabled. Unless {@code DALBETRA_OWNERSHIP=0}, it also registers the {@code dalbetraOwnedSites} task
 * and adds its output to the variant assets.
 */
public class InstrumentPlugin implements Plugin<Project> {

  /**
   * Parameter configurer that leaves the parameters untouched; used for the source-info transform,
   * which is given no values here.
   */
  private static final Function1<Object, Unit> NO_OP_CONFIGURER = o -> Unit.INSTANCE;

  /**
   * Loads the class without initializing it (second argument false), so the probe runs no static
   * code; a LinkageError counts as absent as well as a missing class.
   */
  private static boolean isClassAvailable(String fqn) {
    try {
      Class.forName(fqn, false, InstrumentPlugin.class.getClassLoader());
      return true;
    } catch (ClassNotFoundException | LinkageError e) {
      return false;
    }
  }

  /**
   * Tries the two version holders in order and returns the first readable static field; the result
   * only feeds the refusal message in apply, so "unknown" is an acceptable fallback.
   */
  private static String getAgpVersion() {
    for (String fqn : new String[] {"com.android.Version", "com.android.builder.model.Version"}) {
      try {
        Object v =
            Class.forName(fqn, false, InstrumentPlugin.class.getClassLoader())
                .getField("ANDROID_GRADLE_PLUGIN_VERSION")
                .get(null);
        return String.valueOf(v);
      } catch (ReflectiveOperationException | LinkageError e) {
        // try the next location
      }
    }
    return "unknown";
  }

  /**
   * Raw types let the same helper pass different factory classes and configurers through one
   * reflective call; the scope ALL covers the project's classes and those of its dependencies.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void registerTransform(
      Object variant, Class factoryClass, Function1 paramsConfigurer) {
    // Where the variant exposes an instrumentation object, transformClassesWith is called on it;
    // otherwise it is looked up on the variant itself.
    Object instrumentation = invokeNoArgMethod(variant, "getInstrumentation");
    Object target = instrumentation != null ? instrumentation : variant;
    invokeMethod(
        target,
        "transformClassesWith",
        new Class<?>[] {Class.class, InstrumentationScope.class, Function1.class},
        factoryClass,
        InstrumentationScope.ALL,
        paramsConfigurer);
  }

  /**
   * Captures the variant's namespace and applicationId providers and hands them to the visitor
   * parameters' app packages.
   */
  @SuppressWarnings("unchecked")
  private static Function1<Object, Unit> configureAppPackages(Object target) {
    // The namespace and applicationId providers are captured now, while the variant is at hand,
    // but stay lazy; orElse gives each a fallback value so an unset one does not fail when the
    // list is resolved.
    List<Object> packages = new ArrayList<>();
    for (String getter : new String[] {"getNamespace", "getApplicationId"}) {
      Object p = invokeNoArgMethod(target, getter);
      if (p instanceof Provider) {
        packages.add(((Provider<String>) p).orElse(""));
      }
    }
    // Runs when AGP creates the parameters; the cast ties this configurer to
    // DalbetraVisitorFactory.Params, so it must not be passed with another factory.
    return params -> {
      ListProperty<String> appPackages = ((DalbetraVisitorFactory.Params) params).getAppPackages();
      // Clearing first sets the property to an empty list, so the adds below extend a known
      // starting value instead of a convention.
      appPackages.empty();
      for (Object pkg : packages) {
        appPackages.add((Provider<String>) pkg);
      }
      return Unit.INSTANCE;
    };
  }

  /**
   * COPY_FRAMES keeps the stack map frames of the input classes rather than having ASM recompute
   * them; the call uses the same instrumentation-or-variant fallback as registerTransform.
   */
  private static void configureFramesComputation(Object variant) {
    Object instrumentation = invokeNoArgMethod(variant, "getInstrumentation");
    Object target = instrumentation != null ? instrumentation : variant;
    invokeMethod(
        target,
        "setAsmFramesComputationMode",
        new Class<?>[] {FramesComputationMode.class},
        FramesComputationMode.COPY_FRAMES);
  }

  private static boolean isMinifyEnabled(Project project, Object variant) {
    // Newer variant objects answer directly; any non-Boolean result, including null from a missing
    // method, drops to the DSL lookup below.
    Object direct = invokeNoArgMethod(variant, "isMinifyEnabled");
    if (direct instanceof Boolean) {
      return (Boolean) direct;
    }
    // The build type name is resolved against the android extension's build types, and the DSL
    // build type's own flag is read.
    Object buildTypeName = invokeNoArgMethod(variant, "getBuildType");
    Object android = project.getExtensions().findByName("android");
    Object buildTypes = invokeNoArgMethod(android, "getBuildTypes");
    Object buildType =
        buildTypeName != null && buildTypes != null
            ? invokeMethod(
                buildTypes, "findByName", new Class<?>[] {String.class}, buildTypeName)
            : null;
    // Every step tolerates null, so a failure anywhere along the chain ends here as false.
    return Boolean.TRUE.equals(invokeNoArgMethod(buildType, "isMinifyEnabled"));
  }

  /** Adds the generated owned-sites directory as a source of the main assets. */
  private static void addOwnershipAssets(Project project, TaskProvider<OwnedSitesTask> task) {
    // Fallback for variants whose assets cannot take a generated directory: the task output is
    // added to the shared main source set, which covers every variant at once.
    Object android = project.getExtensions().findByName("android");
    Object sourceSets = invokeNoArgMethod(android, "getSourceSets");
    Object main =
        sourceSets == null
            ? null
            : invokeMethod(sourceSets, "getByName", new Class<?>[] {String.class}, "main");
    Object assets = invokeNoArgMethod(main, "getAssets");
    // The Callable is only resolved when Gradle reads the source directories, so task.get() does
    // not realize the task at this point.
    Callable<File> supplier = () -> task.get().getOutputDir().get().getAsFile();
    Object added =
        assets == null
            ? null
            : invokeMethod(assets, "srcDir", new Class<?>[] {Object.class}, supplier);
    // Null means the chain broke or srcDir has no such signature; failing loudly avoids an app
    // that quietly ships without the ownership asset.
    if (added == null) {
      throw new IllegalStateException(
          "dalbetra-instrument: cannot add the ownership asset to this AGP's main source set");
    }
    // The asset merge tasks must run after the ownership task.
    project.getTasks().configureEach(
        t -> {
          // A plain srcDir carries no task dependency, so every task named merge...Assets, such as
          // mergeDebugAssets, is made to depend on the task, including tasks created later through
          // configureEach.
          if (t.getName().startsWith("merge") && t.getName().endsWith("Assets")) {
            t.dependsOn(task);
          }
        });
  }

  /**
   * Registers {@code dalbetraOwnedSites}. Once all projects are evaluated, it collects the Kotlin
   * sources of every module and included build, and the source directories that no tree covers.
   * Under Isolated Projects only this module is walked.
   */
  private static TaskProvider<OwnedSitesTask> registerOwnedSites(Project project) {
    // Under Isolated Projects other projects' models may not be read, so a separate registration
    // walks only this project.
    if (isIsolatedProjects(project)) {
      return registerOwnedSitesAfterEvaluate(project);
    }
    final Project rootProject = project.getRootProject();
    // Registration is lazy; the output directory is the only value set here, and everything else
    // is filled in after evaluation.
    final TaskProvider<OwnedSitesTask> task =
        project
            .getTasks()
            .register(
                "dalbetraOwnedSites",
                OwnedSitesTask.class,
                t -> {
                  t.getOutputDir()
                      .set(
                          project
                              .getLayout()
                              .getBuildDirectory()
                              .dir("generated/dalbetra/ownership"));
                });
    // projectsEvaluated fires once every project is configured, so all build directories and
    // source sets are final when they are read.
    project.getGradle().projectsEvaluated(
        gradle -> {
          final long start = System.nanoTime();
          final Path root = toNormalizedPath(rootProject.getProjectDir());
          final Path gradleHome = toNormalizedPath(gradle.getGradleUserHomeDir());
          final List<String> buildExcludes = new ArrayList<>();
          final List<String> gradleHomeExcludes = new ArrayList<>();
          final List<Path> buildDirs = new ArrayList<>();
          final List<Path> includedDirs = new ArrayList<>();
          final List<ConfigurableFileTree> trees = new ArrayList<>();
          final List<Path> treeRoots = new ArrayList<>();
          for (Project p : rootProject.getAllprojects()) {
            final Path buildDir =
                toNormalizedPath(p.getLayout().getBuildDirectory().get().getAsFile());
            buildDirs.add(buildDir);
            if (buildDir.startsWith(root)) {
              buildExcludes.add(relativePathOf(root, buildDir) + "/**");
            }
            // The root tree never reaches a module outside the root directory, so that module gets
            // its own tree, with its build directory, hidden directories and nested build folders
            // excluded.
            final Path moduleDir = toNormalizedPath(p.getProjectDir());
            if (!moduleDir.startsWith(root)) {
              ConfigurableFileTree t = rootProject.fileTree(p.getProjectDir());
              t.include("**/*.kt");
              // The build directory is made relative to the module directory, e.g. /x/lib and
              // /x/lib/build give "build".
              String relativeBuildDir = relativePathOf(moduleDir, buildDir);
              t.exclude(relativeBuildDir + "/**", "**/.*/**");
              excludeBuildFolders(t);
              excludeNestedDirectory(t, moduleDir, gradleHome, gradleHomeExcludes);
              trees.add(t);
              treeRoots.add(moduleDir);
            }
          }
          int includedBuilds = 0;
          // Each included build always gets its own tree; one inside the root is also excluded
          // from the root tree, so its files are not visited twice.
          for (IncludedBuild included : gradle.getIncludedBuilds()) {
            final Path dir = toNormalizedPath(included.getProjectDir());
            includedBuilds++;
            if (dir.startsWith(root)) {
              buildExcludes.add(relativePathOf(root, dir) + "/**");
              includedDirs.add(dir);
            }
            ConfigurableFileTree t = rootProject.fileTree(included.getProjectDir());
            t.include("**/*.kt");
            t.exclude("**/build/**", "**/.*/**");
            excludeNestedDirectory(t, dir, gradleHome, gradleHomeExcludes);
            trees.add(t);
            treeRoots.add(dir);
          }
          // buildSrc is excluded from the root tree below and gets no tree of its own; listing it
          // here makes its source directories count as not covered by the root tree.
          includedDirs.add(root.resolve("buildSrc"));
          ConfigurableFileTree all = rootProject.fileTree(rootProject.getProjectDir());
          all.include("**/*.kt");
          all.exclude(buildExcludes);
          all.exclude("buildSrc/**", "**/.*/**");
          excludeBuildFolders(all);
          // Exclude the Gradle home from the root tree unless it lies in an included build or buildSrc.
          boolean rootTreeSafe =
              includedDirs.stream().noneMatch(d -> gradleHome.startsWith(d));
          if (rootTreeSafe) {
            excludeNestedDirectory(all, root, gradleHome, gradleHomeExcludes);
          }
          // The root tree goes first in the task's sources, ahead of the per-module and
          // included-build trees.
          trees.add(0, all);

          // Source directories that no ownership tree visits are reported as unseen.
          final List<String> unseen = new ArrayList<>();
          for (Project module : rootProject.getAllprojects()) {
            for (File dir : collectSourceDirs(module)) {
              final Path dirPath = toNormalizedPath(dir);
              // Missing directories, generated directories under any module build directory, and
              // paths below a build output directory under a tree root or the root are skipped
              // rather than reported.
              if (!dir.isDirectory()
                  || buildDirs.stream().anyMatch(dirPath::startsWith)
                  || treeRoots.stream().anyMatch(treeRoot -> containsBuildOutputBetween(treeRoot, dirPath))
                  || containsBuildOutputBetween(root, dirPath)) {
                continue;
              }
              boolean covered = dirPath.startsWith(root)
                  && includedDirs.stream().noneMatch(dirPath::startsWith)
                  // The root tree does not visit hidden directories.
                  && !hasHiddenSegment(root, dirPath);
              // A directory not covered by the root tree still counts as seen if it lies below a
              // module or included-build tree root.
              boolean nestedByOwnTree = treeRoots.stream().anyMatch(dirPath::startsWith);
              if (!covered && !nestedByOwnTree) {
                // Entries read "<module path> <path from root>", e.g. ":lib ../other/src" for
                // /other/src with root /r.
                unseen.add(module.getPath() + " " + relativePathOf(root, dirPath));
              }
            }
          }
          // The count includes the root project itself.
          final int modules = rootProject.getAllprojects().size();
          final int gradleHomeHits = gradleHomeExcludes.size();
          final int includedCount = includedBuilds;
          project.getLogger().lifecycle(
              "[dalbetra-instrument] ownership configured in %d ms: %d modules, %d included builds, %d unseen source dirs%s"
                  .formatted(
                      (System.nanoTime() - start) / 1_000_000,
                      modules,
                      includedCount,
                      unseen.size(),
                      gradleHomeExcludes.isEmpty()
                          ? ""
                          : ", Gradle home excluded: " + String.join(", ", gradleHomeExcludes)));
          task.configure(
              t -> {
                // The task is never treated as up to date, so it reruns on every build.
                t.getOutputs().upToDateWhen(o -> false);
                t.getModules().set(modules);
                t.getIncluded().set(includedCount);
                t.getExcludedHomes().set(gradleHomeHits);
                t.getUnseen().set(unseen);
                t.getSources().from(trees);
              });
        });
    return task;
  }

  /**
   * Whether Isolated Projects is on: the {@code dalbetra.isolated-projects} extra property, else the
   * start parameter's isolated-projects flag, read reflectively.
   */
  static boolean isIsolatedProjects(Project project) {
    // The extra property only switches the mode on, and only when it holds Boolean true; a String
    // "true" does not match.
    var extraProperties = project.getExtensions().getExtraProperties();
    if (extraProperties.has("dalbetra.isolated-projects")
        && Boolean.TRUE.equals(extraProperties.get("dalbetra.isolated-projects"))) {
      return true;
    }
    // The start parameter's value is read through its own get(); any missing method or failure
    // along the way counts as off.
    var isolatedProjects = invokeNoArgMethod(project.getGradle().getStartParameter(), "getIsolatedProjects");
    if (isolatedProjects == null) {
      return false;
    }
    try {
      var get = isolatedProjects.getClass().getMethod("get");
      // setAccessible allows invoking get() when the runtime class of the returned value is not
      // public.
      get.setAccessible(true);
      return Boolean.TRUE.equals(get.invoke(isolatedProjects));
    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
      return false;
    }
  }

  /**
   * The Isolated Projects variant of {@link #registerOwnedSites}: walks only this project and the
   * included builds, after this project is evaluated.
   */
  private static TaskProvider<OwnedSitesTask> registerOwnedSitesAfterEvaluate(Project project) {
    final TaskProvider<OwnedSitesTask> task =
        project
            .getTasks()
            .register(
                "dalbetraOwnedSites",
                OwnedSitesTask.class,
                t ->
                    t.getOutputDir()
                        .set(
                            project
                                .getLayout()
                                .getBuildDirectory()
                                .dir("generated/dalbetra/ownership")));
    // afterEvaluate covers only this project, so only its own build directory and source sets are
    // known.
    project.afterEvaluate(
        p -> {
          final long start = System.nanoTime();
          final Path root = toNormalizedPath(project.getRootDir());
          final Path gradleHome = toNormalizedPath(project.getGradle().getGradleUserHomeDir());
          final List<String> buildExcludes = new ArrayList<>();
          final List<String> gradleHomeExcludes = new ArrayList<>();
          final List<Path> includedDirs = new ArrayList<>();
          final List<Path> treeRoots = new ArrayList<>();
          final List<ConfigurableFileTree> trees = new ArrayList<>();
          int includedBuilds = 0;
          // Only this project's build directory is excluded by path; other modules' default build
          // directories are still cut by excludeBuildFolders.
          final Path buildDir = toNormalizedPath(project.getLayout().getBuildDirectory().get().getAsFile());
          if (buildDir.startsWith(root)) {
            buildExcludes.add(relativePathOf(root, buildDir) + "/**");
          }
          for (IncludedBuild included : project.getGradle().getIncludedBuilds()) {
            final Path dir = toNormalizedPath(included.getProjectDir());
            includedBuilds++;
            if (dir.startsWith(root)) {
              buildExcludes.add(relativePathOf(root, dir) + "/**");
              includedDirs.add(dir);
            }
            ConfigurableFileTree t = project.fileTree(included.getProjectDir());
            t.include("**/*.kt");
            t.exclude("**/build/**", "**/.*/**");
            excludeNestedDirectory(t, dir, gradleHome, gradleHomeExcludes);
            trees.add(t);
            treeRoots.add(dir);
          }
          includedDirs.add(root.resolve("buildSrc"));
          // The root tree still spans the whole root directory, so other modules' Kotlin files are
          // collected even though only this project's source directories are checked for coverage.
          ConfigurableFileTree all = project.fileTree(root.toFile());
          all.include("**/*.kt");
          all.exclude(buildExcludes);
          all.exclude("buildSrc/**", "**/.*/**");
          excludeBuildFolders(all);
          boolean rootTreeSafe =
              includedDirs.stream().noneMatch(d -> gradleHome.startsWith(d));
          if (rootTreeSafe) {
            excludeNestedDirectory(all, root, gradleHome, gradleHomeExcludes);
          }
          trees.add(0, all);
          final List<String> unseen = new ArrayList<>();
          for (File dir : collectSourceDirs(project)) {
            final Path dirPath = toNormalizedPath(dir);
            // Same skip rules as the full walk, but only this project's build directory is tested
            // by prefix.
            if (!dir.isDirectory()
                || dirPath.startsWith(buildDir)
                || treeRoots.stream().anyMatch(treeRoot -> containsBuildOutputBetween(treeRoot, dirPath))
                || containsBuildOutputBetween(root, dirPath)) {
              continue;
            }
            boolean covered = dirPath.startsWith(root)
                && includedDirs.stream().noneMatch(dirPath::startsWith)
                // The root tree does not visit hidden directories.
                && !hasHiddenSegment(root, dirPath);
            if (!covered && treeRoots.stream().noneMatch(dirPath::startsWith)) {
              unseen.add(project.getPath() + " " + relativePathOf(root, dirPath));
            }
          }
          final int gradleHomeHits = gradleHomeExcludes.size();
          final int includedCount = includedBuilds;
          project.getLogger().lifecycle(
              "[dalbetra-instrument] ownership configured in %d ms (isolated projects: this module only): %d included builds, %d unseen source dirs%s"
                  .formatted(
                      (System.nanoTime() - start) / 1_000_000,
                      includedCount,
                      unseen.size(),
                      gradleHomeExcludes.isEmpty()
                          ? ""
                          : ", Gradle home excluded: " + String.join(", ", gradleHomeExcludes)));
          task.configure(
              t -> {
                t.getOutputs().upToDateWhen(o -> false);
                // Only this module is walked.
                t.getModules().set(1);
                t.getIncluded().set(includedCount);
                t.getExcludedHomes().set(gradleHomeHits);
                t.getUnseen().set(unseen);
                t.getSources().from(trees);
              });
        });
    return task;
  }

  /** Resolves the source directories of a module, across AGP, Java and Kotlin models. */
  private static Set<File> collectSourceDirs(Project project) {
    // The LinkedHashSet drops a directory reported by more than one model and keeps discovery
    // order.
    Set<File> dirs = new LinkedHashSet<>();
    Object android = project.getExtensions().findByName("android");
    Object sourceSets = android == null ? null : invokeNoArgMethod(android, "getSourceSets");
    if (sourceSets instanceof Iterable) {
      for (Object set : (Iterable<?>) sourceSets) {
        for (String directorySetGetter : new String[] {"getJava", "getKotlin"}) {
          // Android source sets are probed for both Java and Kotlin directory sets; either getter
          // may be absent.
          Object directorySet = invokeNoArgMethod(set, directorySetGetter);
          if (directorySet == null) {
            continue;
          }
          // getDirectories is tried first, with getSrcDirs as the fallback for directory sets that
          // lack it.
          Object srcDirs = invokeNoArgMethod(directorySet, "getDirectories");
          if (srcDirs == null) {
            srcDirs = invokeNoArgMethod(directorySet, "getSrcDirs");
          }
          if (srcDirs instanceof Iterable) {
            for (Object dir : (Iterable<?>) srcDirs) {
              // Entries that are not already Files are resolved relative to the module through
              // project.file.
              dirs.add(
                  dir instanceof File ? (File) dir : project.file(dir));
            }
          }
        }
      }
    }
    // The Java plugin model adds every source directory of each source set, via getAllJava.
    SourceSetContainer javaSets = project.getExtensions().findByType(SourceSetContainer.class);
    if (javaSets != null) {
      for (SourceSet set : javaSets) {
        dirs.addAll(set.getAllJava().getSrcDirs());
      }
    }
    // The Kotlin extension's source sets contribute their kotlin directories; a missing extension
    // yields null through the helpers and is skipped.
    Object kotlin = project.getExtensions().findByName("kotlin");
    Object kotlinSets = invokeNoArgMethod(kotlin, "getSourceSets");
    if (kotlinSets instanceof Iterable) {
      for (Object set : (Iterable<?>) kotlinSets) {
        Object kotlinDir = invokeNoArgMethod(set, "getKotlin");
        Object srcDirs = invokeNoArgMethod(kotlinDir, "getSrcDirs");
        if (srcDirs instanceof Iterable) {
          for (Object dir : (Iterable<?>) srcDirs) {
            dirs.add(dir instanceof File ? (File) dir : project.file(dir));
          }
        }
      }
    }
    return dirs;
  }

  /** Reflective no-arg call that returns null on a null target or on any failure. */
  private static Object invokeNoArgMethod(Object target, String name) {
    if (target == null) {
      return null;
    }
    try {
      // getMethod finds public methods only, inherited ones included; a method that itself returns
      // null looks the same as a failed call to the caller.
      return target.getClass().getMethod(name).invoke(target);
    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
      return null;
    }
  }

  /**
   * Unlike invokeNoArgMethod, the target must be non-null, and only an absent signature yields
   * null; exceptions thrown by the method propagate to the caller.
   */
  private static Object invokeMethod(
      Object target, String name, Class<?>[] paramTypes, Object... args) {
    Method m;
    try {
      m = target.getClass().getMethod(name, paramTypes);
    } catch (NoSuchMethodException e) {
      // The signature is absent on this version; callers treat null as unsupported.
      return null;
    }
    try {
      Object result = m.invoke(target, args);
      // A void method returns the target, so callers can tell success from absence.
      return m.getReturnType() == void.class ? target : result;
    } catch (InvocationTargetException e) {
      // Runtime exceptions are rethrown unwrapped so Gradle reports the original cause; checked
      // exceptions and Errors are wrapped in IllegalStateException.
      if (e.getCause() instanceof RuntimeException) {
        throw (RuntimeException) e.getCause();
      }
      throw new IllegalStateException(e.getCause());
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Excludes {@code nested} from the tree and records it, but only when it lies strictly inside
   * {@code root} and outside any hidden segment.
   */
  private static void excludeNestedDirectory(
      ConfigurableFileTree tree, Path root, Path nested, List<String> notes) {
    if (nested.startsWith(root) && !nested.equals(root) && !hasHiddenSegment(root, nested)) {
      String relative = relativePathOf(root, nested);
      tree.exclude(relative + "/**");
      notes.add(relative);
    }
  }

  /** Excludes Gradle build directories at any depth; the predicate lives in {@link BuildFolders}. */
  static void excludeBuildFolders(ConfigurableFileTree tree) {
    // A spec that matches a directory makes Gradle skip that directory's whole subtree during the
    // walk.
    tree.exclude(new BuildFolders());
  }

  /** The {@link #excludeBuildFolders} predicate. */
  static final class BuildFolders implements Spec<FileTreeElement> {
    @Override
    public boolean isSatisfiedBy(FileTreeElement element) {
      // Only directories match, so a regular file named build is still visited.
      return element.isDirectory() && isBuildOutputDir(element.getFile().toPath());
    }
  }

  /**
   * A directory holding any of these scripts is a Gradle project directory, whose child named
   * build is taken as its output.
   */
  private static final String[] BUILD_SCRIPT_NAMES = {
    "build.gradle", "build.gradle.kts", "settings.gradle", "settings.gradle.kts"
  };

  /** A directory named {@code build} whose parent holds a Gradle build or settings script. */
  static boolean isBuildOutputDir(Path dir) {
    // Example: /r/app/build matches when /r/app/build.gradle.kts exists; /r/app/src/build matches
    // only if /r/app/src holds a script. Each check reads the file system.
    Path name = dir.getFileName();
    Path parent = dir.getParent();
    if (name == null || parent == null || !name.toString().equals("build")) {
      return false;
    }
    for (String script : BUILD_SCRIPT_NAMES) {
      if (Files.exists(parent.resolve(script))) {
        return true;
      }
    }
    return false;
  }

  /** Whether {@code dir} or any of its ancestors below {@code root} is a build output directory. */
  static boolean containsBuildOutputBetween(Path root, Path dir) {
    // Paths outside root are never flagged, so callers can pass any tree root without checking
    // containment first.
    if (!dir.startsWith(root)) {
      return false;
    }
    // Walks from dir up to, but not including, root; e.g. root /r and /r/app/build/gen test
    // /r/app/build/gen, then /r/app/build, which matches when /r/app has a build script.
    for (Path p = dir; p != null && !p.equals(root); p = p.getParent()) {
      if (isBuildOutputDir(p)) {
        return true;
      }
    }
    return false;
  }

  /** Does the path cross any hidden segment below the walked root? */
  private static boolean hasHiddenSegment(Path root, Path dir) {
    // A path outside root relativizes to ".." segments, which also start with ".", so callers
    // check containment before calling this.
    for (Path segment : root.relativize(dir)) {
      if (segment.toString().startsWith(".")) {
        return true;
      }
    }
    return false;
  }

  /** Absolute, lexically normalized path; symlinks are not resolved. */
  private static Path toNormalizedPath(File file) {
    // Lexical normalization makes startsWith comparisons hold for paths written with ".." or ".";
    // a path reached through a symlink compares by its literal form.
    return file.toPath().toAbsolutePath().normalize();
  }

  private static String relativePathOf(Path root, Path target) {
    // Gradle patterns use '/', so platform separators are converted; e.g. /r and /r/app/build give
    // "app/build", and equal paths give ".".
    String relative = root.relativize(target).toString().replace(File.separatorChar, '/');
    return relative.isEmpty() ? "." : relative;
  }

  /** Adds the task output to the variant's assets through the {@code addGeneratedSourceDirectory} API. */
  private abstract static class AssetSourceRegistrar {
    /**
     * Returns false when the variant exposes no assets, so the caller falls back to the main
     * source set; addGeneratedSourceDirectory links the output to the task, so no merge dependency
     * is added by hand.
     */
    static boolean registerAssetsSource(
        Object variant, TaskProvider<OwnedSitesTask> taskProvider) {
      Object sources = invokeNoArgMethod(variant, "getSources");
      Object assets = invokeNoArgMethod(sources, "getAssets");
      if (assets == null) {
        return false;
      }
      ((SourceDirectories.Layered) assets)
          .addGeneratedSourceDirectory(taskProvider, task -> task.getOutputDir());
      return true;
    }
  }

  @Override
  public void apply(Project project) {
    // The class probe runs before any AGP type is used, so an older AGP gets a clear refusal
    // instead of a class loading failure.
    if (!isClassAvailable("com.android.build.api.variant.ApplicationAndroidComponentsExtension")) {
      final String agp = getAgpVersion();
      project.getLogger().error("[dalbetra-instrument] refused: agp %s below 7.0".formatted(agp));
      throw new GradleException(
          "dalbetra-instrument needs the Android Gradle plugin 7.0 or newer (its variant API); this build has "
              + agp);
    }

    // The environment variable is read only when the system property is unset; with neither set,
    // the build stops.
    final String agentAar =
        System.getProperty("dalbetra.agent.aar", System.getenv("DALBETRA_AGENT_AAR"));
    if (agentAar == null) {
      throw new IllegalStateException(
          "dalbetra-instrument: set -Ddalbetra.agent.aar=<path to dalbetra-agent.aar>");
    }
    project.getDependencies().add("implementation", project.files(agentAar));

    final TaskProvider<OwnedSitesTask> ownedSites;
    // Only the exact value "0" turns ownership off; any other value, or none, keeps it on.
    if ("0".equals(System.getenv("DALBETRA_OWNERSHIP"))) {
      ownedSites = null;
    } else {
      // The task is registered before onVariants, so every variant callback can wire the same task
      // provider.
      ownedSites = registerOwnedSites(project);
    }

    ApplicationAndroidComponentsExtension androidComponents =
        project.getExtensions().getByType(ApplicationAndroidComponentsExtension.class);
    // A one-element array lets the lambda flip the flag; the main source set is shared by all
    // variants, so it is wired, and its merge dependencies added, at most once.
    final boolean[] androidMainSetWired = {false};
    androidComponents.onVariants(
        androidComponents.selector().all(),
        variant -> {
          // The main transform is registered on every variant; the source-info transform is added
          // only when that variant minifies.
          registerTransform(variant, DalbetraVisitorFactory.class, configureAppPackages(variant));
          final boolean backtrace = isMinifyEnabled(project, variant);
          if (backtrace) {
            registerTransform(variant, SourceInfoVisitorFactory.class, NO_OP_CONFIGURER);
          }
          configureFramesComputation(variant);
          final String wiring;
          // Per variant, the variant API is tried first, and the source-set route is used only
          // when it is unavailable.
          if (ownedSites == null) {
            wiring = "none";
          } else if (AssetSourceRegistrar.registerAssetsSource(variant, ownedSites)) {
            wiring = "variant";
          } else {
            wiring = "sourceSet";
          }
          if (ownedSites != null && wiring.equals("sourceSet") && !androidMainSetWired[0]) {
            androidMainSetWired[0] = true;
            addOwnershipAssets(project, ownedSites);
          }
          project
              .getLogger()
              .lifecycle(
                  "[dalbetra-instrument] registered transform on variant %s (agent=%s, ownership=%s, sourceInfo=%s%s)"
                      .formatted(
                          variant.getName(),
                          agentAar,
                          ownedSites != null,
                          backtrace,
                          wiring.equals("sourceSet") ? ", assets via source set" : ""));
        });
  }
}
