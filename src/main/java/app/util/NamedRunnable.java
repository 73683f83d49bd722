package app.util;

/**
 * Equivalent to {@link Runnable}, but additionally sets the current thread name to match the
 * provided name, for the duration of the task.
 */
public abstract class NamedRunnable implements Runnable
{
    protected final String threadName;

    public NamedRunnable( String name, Object... args )
    {
        this.threadName = Strings.format( name, args );
    }

    @Override
    public final void run( )
    {
        String oldThreadName = Thread.currentThread().getName();
        Thread.currentThread().setName( threadName );
        try
        {
            runTask();
        }
        finally
        {
            // Restored in finally so the thread gets its old name back even if runTask throws.
            Thread.currentThread().setName( oldThreadName );
        }
    }

    protected abstract void runTask( );
}
