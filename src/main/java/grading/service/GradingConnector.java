package grading.service;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface GradingConnector extends Remote {
  public static final String SERVICE_NAME = "GradingService";
  
  // getTestJARFile(): returns test JAR file for the project; returns null upon failure
  public byte[] getTestJARFile(long token, String login, String projectName) throws RemoteException;
  
  // putTestReport(): stores the test report to the grading service; returns true upon success, false otherwise
  public boolean putTestReport(long token, String login, String projectName, String testName, String testReport) throws RemoteException;

  // stop(): asks the grading service to stop
  public void stop() throws RemoteException;
}
