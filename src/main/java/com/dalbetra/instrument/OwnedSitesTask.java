/*
 * The dalbetraOwnedSites task: InstrumentPlugin fills in its counts, unseen entries and Kotlin file
 * trees after evaluation, and the task writes them as the ownership listing that the app's assets
 * carry.
 */
package com.dalbetra.instrument;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.TaskAction;

/**
 * Writes {@code dalbetra/owned-sites.txt} in the output directory: a header with the walk's counts
 * and unseen source directories, then the site of every Kotlin file in the sources.
 */
public abstract class OwnedSitesTask extends DefaultTask {

  /** The asset root; AGP moves it below build/generated/assets when the variant API takes it. */
  @OutputDirectory
  public abstract DirectoryProperty getOutputDir();

  /** Modules walked, the root project included. */
  @Input
  public abstract Property<Integer> getModules();

  /** Included builds walked. */
  @Input
  public abstract Property<Integer> getIncluded();

  /** Gradle user homes cut out of the trees. */
  @Input
  public abstract Property<Integer> getExcludedHomes();

  /** Entries "<module path> <path from root>" for source directories no tree covers. */
  @Input
  public abstract ListProperty<String> getUnseen();

  /** The Kotlin file trees. */
  @InputFiles
  public abstract ConfigurableFileCollection getSources();

  @TaskAction
  public void writeListing() throws IOException {
    List<String> lines = new ArrayList<>();
    lines.add(
        "# %d modules, %d included builds, %d Gradle homes excluded"
            .formatted(getModules().get(), getIncluded().get(), getExcludedHomes().get()));
    for (String entry : getUnseen().get()) {
      lines.add("# unseen " + entry);
    }
    // A TreeSet sorts the sites and drops a site that two trees, or two copies, yield.
    Set<String> sites = new TreeSet<>();
    for (File file : getSources()) {
      if (file.getName().endsWith(".kt")) {
        sites.add(siteOf(file.toPath()));
      }
    }
    lines.addAll(sites);
    Path listing = getOutputDir().file("dalbetra/owned-sites.txt").get().getAsFile().toPath();
    Files.createDirectories(listing.getParent());
    Files.write(listing, lines);
  }

  /**
   * The package as a path plus the file name, wherever the file lies: MainActivity.kt declaring
   * {@code package com.example.app} gives com/example/app/MainActivity.kt.
   */
  private static String siteOf(Path file) throws IOException {
    try (Stream<String> lines = Files.lines(file)) {
      // The package name ends at whitespace or at an optional semicolon.
      return lines
          .filter(line -> line.startsWith("package "))
          .findFirst()
          .map(line -> line.substring("package ".length()).trim().split("[\\s;]")[0])
          .map(pkg -> pkg.replace('.', '/') + "/" + file.getFileName())
          .orElse(file.getFileName().toString());
    }
  }
}
