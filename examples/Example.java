// Example: an example test of project p1, packed as p1.jar for the grading service

import grading.test.AbstractTest;

import java.io.File;

public class Example extends AbstractTest {
  public Example() {
    super("p1", "Example");
  }

  // execute(): reports whether the project's folder is in the checkout and how many .java files it holds
  @Override
  public void execute() {
    File folder = new File(getProjectName());
    if(!folder.isDirectory()) {
      addLine("Folder " + getProjectName() + " is missing.");
      return;
    }
    addLine("Folder " + getProjectName() + " is there.");
    addLine("Java files: " + folder.list((dir, name) -> name.endsWith(".java")).length);
  }
}
