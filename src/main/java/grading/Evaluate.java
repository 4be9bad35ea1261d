/*
 * Runs a project test for a student: it reads the student's login from the local Git config,
 * downloads a test JAR from an RMI grading service, and loads and runs the named test class from
 * that JAR. It then prints a report and uploads it to the service. Both remote calls carry the
 * date-derived token and the login. Each failure path prints one error line and returns. No
 * exception escapes main.
 */
package grading;

import grading.service.GradingConnector;
import grading.test.AbstractTest;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Evaluate {
  /**
   * The host can be overridden with the grading.hostname system property; the port is fixed.
   */
  private static final String GRADING_SERVICE_HOSTNAME = System.getProperty("grading.hostname", "grading.example");
  private static final int GRADING_SERVICE_PORT = 5555;

  private Evaluate() {
    super();
  }

  public static void main(String[] args) {
    System.out.println("grading v0.6");
    System.out.println();
    
    // args[0] is the project name and args[1] is the fully qualified test class name inside the
    // downloaded JAR.
    if(args.length != 2) {
      System.out.println("Error: Wrong arguments!");
      return;
    }

    try {
      // The login is checked before any network call, so a missing or unmatched config never
      // reaches the service.
      String login = getLogin();
      if(login == null) {
        System.out.println("Error: Missing student information. Push your project to the university Git repository, try the test again and/or inform your teacher.");
        return;
      }

      GradingConnector gradingService = (GradingConnector)LocateRegistry.getRegistry(GRADING_SERVICE_HOSTNAME, GRADING_SERVICE_PORT).lookup(GradingConnector.SERVICE_NAME);
      byte[] file = gradingService.getTestJARFile(getToken(), login, args[0]);    // args[0] is project name
      if(file == null) {
        System.out.println("Error: Cannot retrieve test from grading service. Try the test again and/or inform your teacher.");
        return;
      }
      
      // The JAR bytes are written to a temporary file because URLClassLoader loads from URLs; the
      // finally block below deletes this file.
      Path path = Files.createTempFile(null, null);
      Files.write(path, file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);

      // The loader's parent is the system class loader, so AbstractTest resolves to the same class
      // here and in the JAR, which lets the cast succeed.
      URLClassLoader classLoader = new URLClassLoader(new URL[]{path.toUri().toURL()});
      try {
        // The class needs a no-argument constructor; a missing or failing one lands in the last
        // catch.
        AbstractTest test = (AbstractTest)classLoader.loadClass(args[1]).getDeclaredConstructor().newInstance();    // args[1] is test class name

        System.out.println("Test " + test.getTestName() + " of project " + test.getProjectName() + " is running. Please wait...");
        // getTestReport is empty until execute has filled it through addLine.
        test.execute();
        System.out.println("--- TEST REPORT BEGIN ---");
        System.out.println("Project:       " + test.getProjectName());
        System.out.println("Test:          " + test.getTestName());
        System.out.println("Date:          " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(Calendar.getInstance().getTime()));
        System.out.println("Student login: " + login);
        System.out.println();
        System.out.print(test.getTestReport());
        System.out.println("--- TEST REPORT END ---");
        System.out.println();
      
        // A fresh lookup and a new getToken call are made, so the token is recomputed from the
        // date at upload time.
        gradingService = (GradingConnector)LocateRegistry.getRegistry(GRADING_SERVICE_HOSTNAME, GRADING_SERVICE_PORT).lookup(GradingConnector.SERVICE_NAME);
        if(gradingService.putTestReport(getToken(), login, test.getProjectName(), test.getTestName(), test.getTestReport())) { 
          System.out.println("Test report was successfully stored in the grading service.");
        }
        else {
          System.out.println("Error: Your test report cannot be stored in the grading service. Try the test again and/or inform your teacher.");
        }
      }
      finally {
        // The loader is closed before the JAR file is deleted, because it may still hold the file
        // open.
        classLoader.close();
        Files.delete(path);
      }
    }
    catch(NotBoundException|RemoteException e) {
      System.out.println("Error: Grading service is unavailable. Check your internet connection and/or inform your teacher.");
    }
    catch(IOException e) {
      System.out.println("Error: Cannot store the test locally. Try again and/or inform your teacher.");
    }
    catch(ClassNotFoundException|NoSuchMethodException|InstantiationException|IllegalAccessException|InvocationTargetException e) {
      System.out.println("Error: The test is not available. Try the test again and/or inform your teacher.");
    }
  }
  
  // getLogin(): reads and returns student login from config file; returns null upon failure
  private static String getLogin() {
    try {
      // A missing .git/config throws IOException, which leads to the null result below.
      String s = new String(Files.readAllBytes(Paths.get(".git/config")));
      // Only the first match counts, as two lowercase letters, three digits and two lowercase
      // letters, for example "ab123cd".
      Matcher matcher = Pattern.compile("[a-z]{2}\\d{3}[a-z]{2}").matcher(s);
      if(matcher.find()) {
        return matcher.group();
      }
    }
    catch(IOException e) {
      //exception is ignored; null is returned later on
    }
    return null;
  }
  
  // getToken(): returns a token derived from the current date for the grading service
  private static long getToken() {
    GregorianCalendar t = new GregorianCalendar();
    // The date is packed as the decimal number YYYYMMDD, with MONTH shifted from zero-based to
    // one-based.
    long x = t.get(Calendar.YEAR)*10000 + (t.get(Calendar.MONTH)+1)*100 + t.get(Calendar.DAY_OF_MONTH);
    // The square is shifted left 16 bits, dropping its top 16 bits, and then right 32 bits without
    // sign. The result is bits 16 to 47 of x*x, which is always a non-negative value below 2^32.
    return ((x*x << 16) >>> 32);
  }
}
