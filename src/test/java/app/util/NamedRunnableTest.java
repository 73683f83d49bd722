/*
 * Runs a NamedRunnable on a fresh thread named original. It checks that the formatted name is the
 * thread name inside runTask and that original comes back afterwards. Both cases are covered: the
 * task ends normally, and the task throws.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class NamedRunnableTest
{
    private static String runOnThread( boolean fail, AtomicReference<String> seen ) throws Exception
    {
        // The name read on the worker thread comes back to the test thread through this reference,
        // and join makes the read wait until after the set.
        AtomicReference<String> after = new AtomicReference<>();
        Thread thread = new Thread( ( ) -> {
            // Formatting worker-%d-%s with 7 and io gives worker-7-io, the name both tests expect
            // inside runTask.
            NamedRunnable task = new NamedRunnable( "worker-%d-%s", 7, "io" )
            {
                @Override
                protected void runTask( )
                {
                    seen.set( Thread.currentThread().getName() );
                    if ( fail )
                    {
                        throw new IllegalStateException( "boom" );
                    }
                }
            };
            try
            {
                task.run();
            }
            catch ( IllegalStateException expected )
            {
                // the name must be restored all the same
            }
            after.set( Thread.currentThread().getName() );
        }, "original" );
        thread.start();
        thread.join();
        return after.get();
    }

    @Test
    public void threadCarriesFormattedNameDuringTask( ) throws Exception
    {
        AtomicReference<String> seen = new AtomicReference<>();
        assertEquals( "original", runOnThread( false, seen ) );
        assertEquals( "worker-7-io", seen.get() );
    }

    @Test
    public void oldNameComesBackWhenTaskThrows( ) throws Exception
    {
        AtomicReference<String> seen = new AtomicReference<>();
        assertEquals( "original", runOnThread( true, seen ) );
        assertEquals( "worker-7-io", seen.get() );
    }
}
