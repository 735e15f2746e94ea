/*
 * Runs submitted tasks one at a time, in submission order, on a single background thread. Each
 * command is wrapped so that finishing it, even by throwing, pulls the next one from the queue.
 * Both methods lock this object, which guards the queue and activeTask.
 */
package app.util;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SerialExecutor implements Executor
{
    //-------------------------------------------------------------------------
    //
    // private data member
    //
    //-------------------------------------------------------------------------

    final Queue<Runnable> taskQueue;
    final Executor executor;
    Runnable activeTask;


    public SerialExecutor()
    {
        taskQueue = new ArrayDeque<>();

        executor = Executors.newSingleThreadExecutor();

    }


    protected synchronized void scheduleNext()
    {
        // A null activeTask after polling marks the chain as idle, so the next execute call
        // restarts it.
        if ( ( activeTask = taskQueue.poll() ) != null )
            executor.execute( activeTask );
    }

    //-------------------------------------------------------------------------
    //
    // methods implements
    //
    //-------------------------------------------------------------------------


    @Override
    public synchronized void execute( final Runnable command )
    {
        taskQueue.offer( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    command.run();
                }
                finally
                {
                    // In finally, so a throwing command does not stall the tasks queued behind it.
                    scheduleNext();
                }
            }
        } );
        // Only an idle executor starts the chain here; otherwise the running task's finally block
        // picks this one up.
        if ( activeTask == null )
        {
            scheduleNext();
        }

    }// execute


}// class
