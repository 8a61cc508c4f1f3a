// Stand-in for the host's clock service.
package jetbrains.youtrack.api.time;

public interface SystemTimeService {
    long getNow();
}
