// GradingService: a stand-in for the university's grading service, not part of the client;
// it serves test JARs from a folder and stores the test reports there; it takes the client's date-derived token as given
package grading.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class GradingService implements GradingConnector {
  private static final int PORT = 5555;
  private static GradingService service;   // held here, so that the exported service is not collected

  private final Path folder;      // folder of the test JARs (<project>.jar) and the reports
  private Registry registry;

  private GradingService(Path folder) {
    this.folder = folder;
  }

  // main(): starts the service on the folder given as the one argument; it serves until stopped
  public static void main(String[] args) throws IOException {
    System.setProperty("java.rmi.server.hostname", "localhost");
    service = new GradingService(Paths.get(args[0]));
    service.registry = LocateRegistry.createRegistry(PORT);
    service.registry.rebind(SERVICE_NAME, UnicastRemoteObject.exportObject(service, 0));
    System.out.println("Grading service stand-in is running on port " + PORT + " with folder " + args[0]);
  }

  // getTestJARFile(): returns the bytes of FOLDER/<projectName>.jar; returns null when there is none
  @Override
  public byte[] getTestJARFile(long token, String login, String projectName) {
    try {
      return Files.readAllBytes(folder.resolve(projectName + ".jar"));
    }
    catch(IOException e) {
      return null;
    }
  }

  // putTestReport(): writes the report to FOLDER/<login>-<projectName>-<testName>.txt; returns true upon success, false otherwise
  @Override
  public boolean putTestReport(long token, String login, String projectName, String testName, String testReport) {
    try {
      Files.writeString(folder.resolve(login + "-" + projectName + "-" + testName + ".txt"), testReport);
      return true;
    }
    catch(IOException e) {
      return false;
    }
  }

  // stop(): unexports the service and its registry, so that the process ends
  @Override
  public void stop() throws NoSuchObjectException {
    UnicastRemoteObject.unexportObject(this, true);
    UnicastRemoteObject.unexportObject(registry, true);
  }
}
