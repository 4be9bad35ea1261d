/*
 * Tests the command-line grading client end to end through its printed output. setUp compiles the
 * example test into p1.jar in a temporary folder, starts the grading service on that folder over
 * RMI on port 5555, and writes a git config and a project folder into the working directory. Each
 * test calls Evaluate.main through run, which captures standard output. The tests must run in
 * order: the second rewrites the config, stops the service and deletes the config, which would
 * break the first.
 */
package grading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import grading.service.GradingConnector;
import grading.service.GradingService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

// runs in a student's checkout, target/student (see pom.xml), against the stand-in in stubs/
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EvaluateTest {
  private static final Path CONFIG = Paths.get(".git/config");

  @TempDir
  static Path folder;   // the stand-in's folder

  // setUp(): packs examples/Example.java as p1.jar, starts the stand-in and lays out the checkout
  @BeforeAll
  static void setUp() throws Exception {
    // Paths are relative to the working directory, so the grading classes must already be compiled
    // in ../classes for the example to compile.
    ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", "../classes", "-d", folder.toString(), "../../examples/Example.java");
    try(JarOutputStream jar = new JarOutputStream(Files.newOutputStream(folder.resolve("p1.jar")))) {
      // Example.class is the jar's only entry, at its root, with no package folder.
      jar.putNextEntry(new JarEntry("Example.class"));
      jar.write(Files.readAllBytes(folder.resolve("Example.class")));
    }
    // main returns once the service is bound and leaves it exported, so both tests reach it.
    GradingService.main(new String[]{folder.toString()});
    Files.createDirectories(Paths.get(".git"));
    // The login ab123cd is taken from the path of the origin URL, and the first test's report file
    // name depends on it.
    Files.writeString(CONFIG, "[remote \"origin\"]\n  url = git@git.example:ab123cd/p1.git\n");
    Files.createDirectories(Paths.get("p1"));
    // One .java file, so the example test prints Java files: 1.
    Files.writeString(Paths.get("p1/Main.java"), "class Main {}\n");
  }

  // run(): runs the client as a student does and returns what it prints
  private static String run(String... args) {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      Evaluate.main(args);
    }
    finally {
      // Restoring in finally keeps System.out intact even when main throws.
      System.setOut(out);
    }
    return buffer.toString();
  }

  @Test
  @Order(1)
  void gradingRunPrintsAndStoresTheReport() throws Exception {
    String output = run("p1", "Example");
    String report = "Folder p1 is there.\nJava files: 1\n";
    assertTrue(output.contains("--- TEST REPORT BEGIN ---\nProject:       p1\nTest:          Example\n"), output);
    assertTrue(output.contains("Student login: ab123cd\n\n" + report + "--- TEST REPORT END ---\n"), output);
    assertTrue(output.contains("Test report was successfully stored in the grading service."), output);
    // The stored file holds only the test's own lines, without the header and footer that are
    // printed.
    assertEquals(report, Files.readString(folder.resolve("ab123cd-p1-Example.txt")));
  }

  @Test
  @Order(2)
  void errorsPrintTheirOwnMessages() throws Exception {
    assertTrue(run("p1").contains("Error: Wrong arguments!"));
    // No p2.jar exists in the folder, so the service returns null.
    assertTrue(run("p2", "Example").contains("Error: Cannot retrieve test from grading service."));
    assertTrue(run("p1", "Missing").contains("Error: The test is not available."));
    Files.writeString(CONFIG, "[user]\n  name = xy999zz\n");
    // A directory at the report's path makes the write fail, so putTestReport returns false.
    Files.createDirectory(folder.resolve("xy999zz-p1-Example.txt"));
    assertTrue(run("p1", "Example").contains("Error: Your test report cannot be stored in the grading service."));
    ((GradingConnector)LocateRegistry.getRegistry("localhost", 5555).lookup(GradingConnector.SERVICE_NAME)).stop();
    assertTrue(run("p1", "Example").contains("Error: Grading service is unavailable."));
    Files.writeString(CONFIG, "[user]\n  name = Student\n");
    // With the service stopped, both this config and the deleted one still print the
    // student-information error.
    assertTrue(run("p1", "Example").contains("Error: Missing student information."));
    Files.delete(CONFIG);
    assertTrue(run("p1", "Example").contains("Error: Missing student information."));
  }
}
