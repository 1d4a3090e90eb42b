package bk2010;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class handles emulator shutdown. If emulator is being interrupted for
 * whatever reason (user presses ctrl+C or sends SIGHUP), shutdown hook
 * (see ShutdownMonitorThread) notifies all objects that registered themselves
 * (by adding themselves to toShutdown, see add()) and calls special shutdown()
 * method for them. Objects should perform graceful shutdown from inside that
 * method, e.g. they should release native resources etc.
 */
public final class ShutdownMonitor
{
    /**
     * Synchronized so that add and remove can be called from other threads while the hook runs.
     */
    private static final Set<Shutdownable> toShutdown =
        Collections.synchronizedSet(new HashSet<Shutdownable>());
    /**
     * Volatile so that the flag set by the hook thread is seen by callers of add and remove.
     */
    private volatile static boolean shuttingDown;

    private ShutdownMonitor()
    {
    }

    static {
        // Registered once, when the class is first loaded.
        Runtime.getRuntime().addShutdownHook(new ShutdownMonitorThread());
    }

    /**
     * Adds given object to set of objects that must be shutdown when whole
     * emulator terminates.
     * @param obj Object to be added to shutdown list
     */
    public static void add(Shutdownable obj)
    {
        // Once shutdown has begun the set is no longer walked, so a late object is shut down at
        // once.
        if (shuttingDown)
            obj.shutdown();
        else
            toShutdown.add(obj);
    }

    /**
     * Removes given object from list of objects to be shutdown. This method
     * should be used when objects gets freed in regular way, so that no chores
     * are left for GC and shutdown().
     * @param obj Object to be removed from shutdown list
     * @return True if object was removed, false if no object existed.
     */
    public static boolean remove(Shutdownable obj)
    {
        if (shuttingDown) {
            // During shutdown the object stays in the set for the hook to handle.
            return false;
        } else {
            return toShutdown.remove(obj);
        }
    }

    private static final class ShutdownMonitorThread extends Thread
    {
        public void run()
        {
            System.out.println("Emulator shutdown");
            // The flag is set before iterating, so objects added from now on take the direct path
            // in add().
            shuttingDown = true;
            synchronized (toShutdown) {
                for (Shutdownable obj : toShutdown) {
                    System.out.println(" .. " + obj.toString());
                    obj.shutdown();
                }
                toShutdown.clear();
            }
        }
    }
}
