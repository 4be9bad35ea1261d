package grading.test;

public abstract class AbstractTest {
  private String projectName;   // name of the project (& subfolder), e.g., "p1"
  private String testName;      // name of the test, e.g., "Example"
  private String testReport;    // the report from test execution, e.g., "Everything OK."
  
  protected AbstractTest(String projectName, String testName) {
    this.projectName = projectName;
    this.testName = testName;
    this.testReport = "";
  }
  
  // getProjectName(): returns projectName
  public String getProjectName() {
    return projectName;
  }
  
  // getTestName(): returns testName
  public String getTestName() {
    return testName;
  }
  
  // getTestReport(): returns testReport
  public String getTestReport() {
    return testReport;
  }
  
  // execute(): executes the test and produces the test report
  public abstract void execute();
  
  // addLine(): adds line to the test report
  protected void addLine(String line) {
    testReport += line + "\n";
  }
}
