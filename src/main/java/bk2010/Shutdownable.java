package bk2010;

/**
 * Implementations register through ShutdownMonitor.add and are called on the hook thread.
 */
public interface Shutdownable
{
    /**
     * Called when ShutdownMonitorThread thread needs object to be terminated,
     * e.g. when emulator is shut down by CTRL+C or SIGHUP.
     */
    void shutdown();
}
