package com.brimevan.p1.transfer;

public abstract class CommunityThread implements Runnable
{
    protected String        name;
    public CommunityData    community = null;
    private volatile boolean running = true;	// cleared to stop the thread
    public boolean          wakeNow = false;	// wake up and process the space now (without normal interval time)

    protected P1API         p1API = null;
    Thread                  thread = null;

    // global space status constants
    public static int SPACE_STATUS_OK = 0;			//Space runs OK (default)
    public static int SPACE_STATUS_TRAFFIC_LIMIT = 1;//Space has exceeded its traffic limit
    public static int SPACE_STATUS_LOGIN_FAILED = 2;//Customer needs to enter his ftp/http/mailbox server login for this space
    public static int SPACE_STATUS_PAY_HTTP = 3;	//Customer needs to order a custom P1 HTTP space
    public static int SPACE_STATUS_FOLDER_MISSING = 4;//Server configuration problem (folder missing)
    public static int SPACE_STATUS_PROVIDER_STOP = 5;//Your internet/webhosting provider is stopped

    public CommunityThread(CommunityData community, String name)
    {
        this.community = community;
        this.name = name;
    }

    public void openP1API(String logFileName)
    {
        p1API = new P1API(name, logFileName);
    }

    public String getName()
    {
        return name;
    }

    public void printSpace(String message)
    {
        if (community != null)
            community.printSpace(message);
        else if (message != null)
            System.out.println(message);
    }

    public void printSpace()
    {
        printSpace(null);
    }

    /**
     * A return value of 0 from execute runs it again at once; otherwise the thread waits that many
     * milliseconds in short sleeps, so stop and wakeNow take effect within about one second.
     */
    public void run()
    {
        try
        {
            while (isRunning())
            {
                Thread.yield();
                long nextExecution = execute();
                // wait until the next execution unless woken or stopped
                if (nextExecution != 0)
                {
                    long nextTime = System.currentTimeMillis() + nextExecution;
                    while (System.currentTimeMillis() < nextTime && isRunning())
                    {
                        try
                        {
                            // sleep in steps sized to the wait time
                            if (nextExecution < 100)
                                Thread.sleep(10);
                            else if (nextExecution < 1000)
                                Thread.sleep(100);
                            else
                                Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {	// interrupted: check the wait state again
                        }
                        // wakeNow is cleared after every cycle, so a wake request only cuts short
                        // the wait that follows it.
                        if (wakeNow)
                            // woken up: stop waiting
                            break;
                    }
                }
                wakeNow = false;
            }
        }
        catch(Exception exception)
        {
            System.out.println("CommunityThread '"+name+"' Exception caught:");
            exception.printStackTrace();
        }
        finally
        {
            // cleanUp and the death notices always run, even when execute throws, so the owner can
            // release this thread.
            cleanUp();
            // inform the owner of its death
            thread = null;
            if (community != null)
            {
                community.threadDied(this);
            }
            else
                Main.helperThreadDied(this);
            // inform the main thread that its dying
            Main.threadDied = true;
        }
    }

    /**
     * Does nothing once stop has been called, so a stopped thread object is never restarted.
     */
    public void start()
    {
        if (running)
        {
            thread = new Thread(this, name);
            thread.start();
        }
    }

    /**
     * The interrupt only cuts short the current sleep; the loop then exits because isRunning
     * returns false.
     */
    public void stop()
    {
        running = false;
        // if the thread has not been created yet, then nothing can possible start running.
        // Read once: the ending thread clears the field.
        Thread t = thread;
        if (t != null)
        {
            t.interrupt();
        }
    }

    public boolean isRunning()
    {
        return running;
    }

    public void wakeUp()
    {
        wakeNow = true;
    }

    abstract public int execute() throws Exception;
    abstract public void cleanUp();
}
