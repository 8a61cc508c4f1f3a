package jetbrains.youtrack.imports.log;

/**
 * Monitors whether Import was executed to the moment of query.
 */
public class ImportScriptEvaluationMonitor {

  /**
   * Plain field with no synchronization, so a flag set on one thread may not be seen by another.
   */
  private boolean underMonitoring = false;

  public void startMonitoring() {
    underMonitoring = true;
  }

  public void endMonitoring() {
    underMonitoring = false;
  }

  public boolean isInProgress(){
    return underMonitoring;
  }

}
