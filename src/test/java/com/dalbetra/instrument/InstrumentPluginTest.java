/*
 * Checks the plugin under the real Android Gradle plugin. One shared app module is built with
 * ProjectBuilder and given AGP, a namespace, a different applicationId, a minifying release type
 * and then the plugin, and it is evaluated so that the transform tasks exist. The tests read those
 * tasks' factories and parameters. They compile small classes with the system Java compiler and
 * push them through ExampleBuild.instrument with AGP's engine. Then they inspect the bytecode with
 * ASM and load it to show it still runs. A class loader that hides com.android classes drives the
 * plugin's refusal paths.
 */
package com.dalbetra.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.android.build.api.dsl.ApplicationExtension;
import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.FramesComputationMode;
import com.android.build.gradle.tasks.TransformClassesWithAsmTask;
import com.dalbetra.agent.SourceInfo;
import com.dalbetra.instrument.example.ExampleBuild;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.tools.ToolProvider;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.artifacts.FileCollectionDependency;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Applies the plugin to an app module under the real AGP and runs its transforms as AGP does. */
class InstrumentPluginTest {

  @TempDir static Path dir;
  static Project app;

  @BeforeAll
  static void applyToAppModule() {
    Project root = ProjectBuilder.builder().withProjectDir(dir.toFile()).withName("root").build();
    app = ProjectBuilder.builder().withParent(root).withProjectDir(dir.resolve("app").toFile())
        .withName("app").build();
    // The plugin reads the agent archive path from this property and refuses to apply without it,
    // as refusesWithoutVariantApiAndWithoutAgent shows. No file is written there; the test only
    // checks that this path becomes a dependency.
    System.setProperty("dalbetra.agent.aar", dir.resolve("agent.aar").toString());
    app.getPluginManager().apply("com.android.application");
    ApplicationExtension android = app.getExtensions().getByType(ApplicationExtension.class);
    android.setNamespace("com.example.app");
    android.setCompileSdk(34);
    // An applicationId unlike the namespace makes both into app packages, so the main transform's
    // parameter becomes ["com.example.app", "com.example.shop"].
    android.getDefaultConfig().setApplicationId("com.example.shop");
    // Minifying is what gives Release the second, source-info factory that the first test counts.
    android.getBuildTypes().getByName("release").setMinifyEnabled(true);
    // Evaluation runs AGP's variant callbacks, and the transform tasks exist afterwards without
    // projectsEvaluated being fired.
    app.getPluginManager().apply("com.dalbetra.instrument");
    ((ProjectInternal) app).evaluate();
  }

  /**
   * The variant comes capitalised: "Debug" gives transformDebugClassesWithAsm.
   */
  static TransformClassesWithAsmTask transformTask(String variant) {
    return (TransformClassesWithAsmTask)
        app.getTasks().getByName("transform" + variant + "ClassesWithAsm");
  }

  @Test
  void registersTransformsAgentAndAssetsOnEveryVariant() {
    for (String variant : List.of("Debug", "Release")) {
      TransformClassesWithAsmTask task = transformTask(variant);
      List<AsmClassVisitorFactory<?>> factories = task.getVisitorsList().get();
      assertTrue(factories.get(0) instanceof DalbetraVisitorFactory);
      assertEquals(
          List.of("com.example.app", "com.example.shop"),
          ((DalbetraVisitorFactory) factories.get(0)).getParameters().get().getAppPackages().get());
      // Debug carries only the main factory and Release carries two, with the main one first.
      assertEquals(variant.equals("Release") ? 2 : 1, factories.size());
      // COPY_FRAMES keeps the input's frames and maximum stack, which is why the main transform
      // raises the max stack in visitMaxs.
      assertEquals(FramesComputationMode.COPY_FRAMES, task.getFramesComputationMode().get());
    }
    assertTrue(transformTask("Release").getVisitorsList().get().get(1) instanceof SourceInfoVisitorFactory);
    // The agent archive must reach the app as a file dependency on implementation.
    assertTrue(
        app.getConfigurations().getByName("implementation").getDependencies().stream()
            .anyMatch(d -> d instanceof FileCollectionDependency f
                && f.getFiles().contains(dir.resolve("agent.aar").toFile())));
    // mergeDebugAssets must depend on dalbetraOwnedSites so that the listing lands in the app's
    // assets.
    assertTrue(
        app.getTasks().getByName("mergeDebugAssets").getTaskDependencies()
            .getDependencies(null).stream().anyMatch(t -> t.getName().equals("dalbetraOwnedSites")));
  }

  @Test
  void refusesWithoutVariantApiAndWithoutAgent() throws Exception {
    // A loader that hides AGP and loads the plugin itself, as a build without AGP 7.0+ would.
    URL classes = InstrumentPlugin.class.getProtectionDomain().getCodeSource().getLocation();
    // Child-first for the plugin's own classes: it defines them from their code location, so their
    // references to AGP resolve through this loader and fail. Every other class comes from the
    // test loader.
    ClassLoader noAgp = new URLClassLoader(new URL[] {classes}, getClass().getClassLoader()) {
      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith("com.android.")) {
          throw new ClassNotFoundException(name);
        }
        if (name.startsWith("com.dalbetra.instrument.")) {
          // Reusing a class already defined here avoids defining the same name twice in one
          // loader, which the JVM rejects with a LinkageError.
          Class<?> c = findLoadedClass(name);
          return c != null ? c : findClass(name);
        }
        return super.loadClass(name, resolve);
      }
    };
    @SuppressWarnings("unchecked")
    Plugin<Project> plugin = (Plugin<Project>) noAgp
        .loadClass(InstrumentPlugin.class.getName()).getConstructor().newInstance();
    // A project with no Android plugin applied; the same project serves both refusals.
    Project bare = ProjectBuilder.builder().withProjectDir(dir.resolve("bare").toFile()).build();
    GradleException refused = assertThrows(GradleException.class, () -> plugin.apply(bare));
    assertTrue(refused.getMessage().endsWith("this build has unknown"), refused.getMessage());

    // clearProperty returns the old value, and the finally block restores it so the JVM-wide
    // setting holds for the tests that run after this one.
    String aar = System.clearProperty("dalbetra.agent.aar");
    try {
      // This plugin comes from the normal loader with AGP visible, so it gets past the variant API
      // check and fails on the missing property instead.
      IllegalStateException noAgent =
          assertThrows(IllegalStateException.class, () -> new InstrumentPlugin().apply(bare));
      assertTrue(noAgent.getMessage().contains("-Ddalbetra.agent.aar="), noAgent.getMessage());
    } finally {
      System.setProperty("dalbetra.agent.aar", aar);
    }
  }

  /** Compiles the classes to instrument and runs the variant's transforms over them with AGP's engine. */
  Path transform(String variant) throws Exception {
    // The sources are rewritten on each call; the input directory is per variant, so the Debug and
    // Release classes never mix.
    Path src = Files.createDirectories(dir.resolve("src"));
    Path in = Files.createDirectories(dir.resolve("in" + variant));
    Files.writeString(src.resolve("Greeter.java"),
        "package com.example.app; public class Greeter {"
            + " public static String hello(String who) { return \"hi \" + who; }"
            + " public static void run() {} }");
    Files.writeString(src.resolve("Bare.java"), "package com.example.shop; public class Bare {}");
    // "com.example.apps" starts with "com.example.app" but not with "com.example.app.", so the
    // main transform must leave Outside alone.
    Files.writeString(src.resolve("Outside.java"), "package com.example.apps; public class Outside {}");
    var javac = ToolProvider.getSystemJavaCompiler();
    javac.run(null, null, null, "-d", in.toString(), src.resolve("Greeter.java").toString(),
        src.resolve("Outside.java").toString());
    // -g:none leaves Bare without a SourceFile attribute, so the source-info transform gives it no
    // annotation.
    javac.run(null, null, null, "-g:none", "-d", in.toString(), src.resolve("Bare.java").toString());
    // The result is the task's classes output directory, which the tests read and load from.
    return ExampleBuild.instrument(transformTask(variant), in.toFile()).toPath();
  }

  /** Each method whose first two instructions push a site and call the agent, with that site. */
  static Map<String, String> enterSites(Path classFile) throws Exception {
    ClassNode node = new ClassNode();
    new ClassReader(Files.readAllBytes(classFile)).accept(node, 0);
    Map<String, String> sites = new TreeMap<>();
    for (MethodNode method : node.methods) {
      // Labels, line numbers and frames have opcode -1, so dropping them leaves the real
      // instructions, whose first two must be the ldc and the call.
      List<AbstractInsnNode> code = Arrays.stream(method.instructions.toArray())
          .filter(insn -> insn.getOpcode() >= 0).toList();
      if (code.size() > 1 && code.get(0) instanceof LdcInsnNode site
          && code.get(1) instanceof MethodInsnNode call
          && call.owner.equals("com/dalbetra/agent/Dalbetra") && call.name.equals("enter")) {
        // Methods are keyed by name only, so the map holds one entry per name.
        sites.put(method.name, (String) site.cst);
      }
    }
    return sites;
  }

  @Test
  void mainTransformCallsAgentAtEveryMethodOfAppClassesOnly() throws Exception {
    Path out = transform("Debug");
    // The implicit constructor counts as a method with code, so Greeter has three sites.
    assertEquals(
        Map.of("<init>", "com.example.app.Greeter.<init>", "hello", "com.example.app.Greeter.hello",
            "run", "com.example.app.Greeter.run"),
        enterSites(out.resolve("com/example/app/Greeter.class")));
    // Bare is matched through the applicationId package, and its missing debug information does
    // not stop the main transform.
    assertEquals(Map.of("<init>", "com.example.shop.Bare.<init>"),
        enterSites(out.resolve("com/example/shop/Bare.class")));
    assertEquals(Map.of(), enterSites(out.resolve("com/example/apps/Outside.class")));
    // The test loader is the parent, so the injected calls resolve to the agent's enter. Invoking
    // the methods shows that the rewritten code passes verification. run() has an empty body and a
    // max stack of 0, so the pushed site runs only because visitMaxs raises it to 1.
    try (var loader = new URLClassLoader(new URL[] {out.toUri().toURL()}, getClass().getClassLoader())) {
      Class<?> greeter = loader.loadClass("com.example.app.Greeter");
      assertEquals("hi you", greeter.getMethod("hello", String.class).invoke(null, "you"));
      greeter.getMethod("run").invoke(null);
    }
  }

  @Test
  void sourceInfoTransformAnnotatesClassesWithSourceFile() throws Exception {
    Path out = transform("Release");
    try (var loader = new URLClassLoader(new URL[] {out.toUri().toURL()}, getClass().getClassLoader())) {
      // The annotation carries the class name as compiled and the SourceFile attribute that javac
      // wrote.
      SourceInfo info = loader.loadClass("com.example.app.Greeter").getAnnotation(SourceInfo.class);
      assertEquals("com.example.app.Greeter", info.name());
      assertEquals("Greeter.java", info.file());
      assertFalse(loader.loadClass("com.example.shop.Bare").isAnnotationPresent(SourceInfo.class));
    }
  }
}
