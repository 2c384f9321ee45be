/*
 * Links a native game layer with a Java command queue and a demo flag. act queues game actions as
 * commands, and processCommands runs them on whichever thread polls it. The caller waits until the
 * native side reports a result through executeCommandFinishedWithResult, which wakes it. setIsDemo
 * decides demo mode from the apk name or a bundled asset; startDemo then loads a class from an apk
 * copied out of the assets, and launchGame tells native code which mode applies. All state is
 * static, so each constructor only overwrites the shared context and file name.
 */
package com.jalrorel.game;

import android.content.Context;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

public class ApplicationDemo
{
    private static Object inst = null;
    private static boolean build_is_demo = false;
    private static Class demoClass = null;
    private static Context context = null;
    /**
     * Written by one thread and polled by another, since launchGame sleeps on toStart, hence
     * volatile.
     */
    private static volatile boolean toFinish = false;
    private static volatile boolean toStart = false;
    private static String fname = null;

    /**
     * Setting fname makes setIsDemo treat the build as a demo and makes startDemo copy that asset
     * instead of the default one.
     */
    public ApplicationDemo(Context c, String apkName)
    {
        context = c;
        fname = apkName;
    }

    public ApplicationDemo(Context c)
    {
        context = c;
    }

    /**
     * Polls every 200 ms until toStart is true and swallows interrupts, so the calling thread
     * blocks until start() runs or startDemo sets the flag itself. It then reports the demo flag
     * to native code.
     */
    private static void launchGame()
    {
        while (!toStart)
        {
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
            }
        }
        if (build_is_demo) setDemo();
        else setNotDemo();
    }

    /**
     * In a demo build, "is_demo" switches native code to non-demo only when the loaded instance's
     * equals call does not throw SecurityException. Any other name is passed to equals and the
     * outcome is ignored. Outside a demo build nothing happens.
     */
    public static void forDemo(String method)
    {
        if (build_is_demo)
        {
            // Check for is_demo
            if (method.equals("is_demo"))
            {
                try
                {
                    inst.equals("is_demo");
                    setNotDemo();
                }
                catch (SecurityException e)
                {
                }
            }
            else
            {
                try
                {
                    if (inst.equals(method)) return;
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    public static native void setNotDemo();

    public static native void setDemo();

    public static native void setFinish();

    private static List<Command> commands;

    /**
     * Runs each queued command that is not yet executed, holding the list lock and then that
     * command's lock. Executed commands stay in the list until removeCommand. The null check is
     * needed because the list is only created in addCommand.
     */
    public static void processCommands()
    {
        if ((commands != null) && (commands.size() > 0))
        {
            synchronized (commands)
            {
                ListIterator<Command> i = commands.listIterator();
                while (i.hasNext())
                {
                    Command command = i.next();
                    synchronized (command)
                    {
                        if (!command.isExecuted())
                        {
                            command.execute();
                        }
                    }
                }
            }
        }
    }


    /**
     * Every command whose call id equals cCallId gets the result and a notifyAll on its own
     * monitor; that notifyAll is what wakes act waiting on that command.
     */
    public static void executeCommandFinishedWithResult(int cCallId, int result)
    {
        Log.v("HCGame", "DW eCFWR cCallId=" + cCallId + " result=" + result);
        if ((commands != null) && (commands.size() > 0))
        {
            synchronized (commands)
            {
                ListIterator<Command> i = commands.listIterator();
                while (i.hasNext())
                {
                    Command command = i.next();
                    synchronized (command)
                    {
                        if (command.getCommandCallId() == cCallId)
                        {
                            command.setJniReturnValue(result);
                            command.notifyAll();
                        }
                    }
                }
            }
        }
    }

    /**
     * Vector is already synchronized, but the explicit block also makes an addition wait while
     * processCommands or the result handler is iterating the list.
     */
    public static void addCommand(Command cmd)
    {
        if (commands == null)
        {
            commands = new Vector<Command>();
        }
        synchronized (commands)
        {
            commands.add(cmd);
        }
    }

    /**
     * Must follow at least one addCommand, because the list exists only after that.
     */
    public static void removeCommand(Command cmd)
    {
        synchronized (commands)
        {
            commands.remove(cmd);
        }
    }

    private static Object mutexObject = null;

    /**
     * Static synchronized, so two first callers still receive the same lock object.
     */
    private static final synchronized Object getMutex()
    {
        if (mutexObject == null)
        {
            mutexObject = new Object();
        }
        return mutexObject;
    }

    /**
     * act accepts ids 1 to 3; ACT_COMMANDS_COUNT is the exclusive upper bound.
     */
    public static final int ACT_DEMO_UNLOCK = 1;
    public static final int ACT_SHOW_PROGRESS_DIALOG = 2;
    public static final int ACT_SHOW_MESSAGE_BOX = 3;
    public static final int ACT_COMMANDS_COUNT = 4;
    public static final int CLOSE_WND_COMMAND = 0x00001000;

    /**
     * The static mutex admits only one action at a time. For ids 1 to 3 it queues a command, waits
     * on it until isCompleted, and returns getRetValue; any other id returns null without queuing,
     * e.g. act(4, p) gives null.
     */
    public Object act(int id, Hashtable params)
    {
        synchronized (getMutex())
        {
            Log.v("HCGame", "DW act 0");
            Object ret = null;
            if (0 < id && id < ACT_COMMANDS_COUNT)
            {
                Log.v("HCGame", "DW act 1");
                ActCommand command = ActCommand.createCommand(id, params);
                // Locking the command before queuing it means executeCommandFinishedWithResult,
                // which also locks the command, cannot notify before this thread is waiting.
                synchronized (command)
                {
                    addCommand(command);
                    while (!command.isCompleted())
                    {
                        try
                        {
                            command.wait();
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }
                }
                Log.v("HCGame", "DW act 2");
                ret = command.getRetValue();
            }
            return ret;
        }
    }

    /**
     * Maps a dialog id to a map from button id to that button's Runnable. All entries for a dialog
     * are dropped once any one of its buttons fires.
     */
    private static Hashtable<String, Hashtable<String, Runnable> > dialogCallbacks = null;

    public static void addButtonCallback(String cId, String buttonId, Runnable callback)
    {
        if (dialogCallbacks == null)
        {
            dialogCallbacks = new Hashtable<String, Hashtable<String, Runnable> >();
        }
        Hashtable<String, Runnable> dCallbacks = dialogCallbacks.get(cId);
        if (dCallbacks == null)
        {
            dCallbacks = new Hashtable<String, Runnable>();
            dialogCallbacks.put(cId, dCallbacks);
        }
        dCallbacks.put(buttonId, callback);
    }

    public static native int executeCommand(int commandId, String params);

    /**
     * Splits on commas and then on '=', trimming whitespace, so "a = 1, b = 2" gives {a=1, b=2}. A
     * repeated key keeps its last value. A pair without '=' throws ArrayIndexOutOfBoundsException,
     * and so does an empty string.
     */
    public static Hashtable<String, String> parseParams(String params)
    {
        Hashtable<String, String> paramsTable = new Hashtable<String, String>();
        String paramsPairs[] = params.split("\\s*,\\s*");
        for (int i = 0; i < paramsPairs.length; i++)
        {
            String paramPair[] = paramsPairs[i].split("\\s*=\\s*");
            paramsTable.put(paramPair[0], paramPair[1]);
        }
        return paramsTable;
    }

    /**
     * Only "dialog.result" is handled. With cParams "id=d1, buttonId=ok" it runs the callback
     * registered for d1/ok, removes every callback of d1, and returns true. Any other command id
     * returns false.
     */
    public static boolean processCommandFromNative(String cId, String cParams)
    {
        Log.v("HCGame", "DW pCFN cId=" + cId + " cParams=" + cParams);
        boolean ret = false;
        Hashtable<String, String> params = parseParams(cParams);
        if (cId.equals("dialog.result"))
        {
            String dialogCid = params.get("id");
            String buttonId = params.get("buttonId");
            Hashtable<String, Runnable> dCallbacks = dialogCallbacks.get(dialogCid);
            Runnable callback = dCallbacks.get(buttonId);
            Log.v("HCGame", "pCFN 1");
            callback.run();
            Log.v("HCGame", "pCFN 2");
            dialogCallbacks.remove(dialogCid);
            Log.v("HCGame", "pCFN 3");
            ret = true;
        }
        return ret;
    }

    /**
     * Passes the value to the loaded instance's equals and ignores the result; with no instance
     * loaded it only logs.
     */
    public void toDemoClass(Object method)
    {
        if (inst != null)
        {
            if (inst.equals(method)) return;
        }
        else
        {
            Log.v("toDClass()", method.toString()+" D!!!\tinst==null");
        }
    }

    /**
     * A non-null fname always means a demo build. Otherwise the build is a demo exactly when the
     * asset opens, and any exception means non-demo. Needs context to be set by a constructor
     * first.
     */
    public static void setIsDemo()
    {
        if (fname != null)
        {
            build_is_demo = true;
        }
        else
        {
            InputStream in = null;
            try
            {
                in = context.getAssets().open("noflip.png");
                build_is_demo = !(in == null);
                in.close();
            }
            catch (Exception e)
            {
                build_is_demo = false;
            }
        }
        Log.v("setIsD()", "\tD!!!\t\t\t"+(build_is_demo ? "build_is_d=true" : "build_is_d=false"));
    }

    public void onStart()
    {
        toFinish = false;
    }

    public void onStop()
    {
    }

    public void finishDemo()
    {
        if (toFinish)
        {
            setFinish();
        }
    }

    public void start()
    {
        toStart = true;
    }

    /**
     * Sets toFinish before finishDemo so the native finish call is made; finishDemo on its own
     * calls it only after a stop and before the next onStart.
     */
    public void stop()
    {
        toFinish = true;
        finishDemo();
    }

    public void init()
    {
        Log.e("HCGame", "START APP!!!!!!!!!!!!!!");
        setIsDemo();
    }

    /**
     * In a demo build this copies the apk asset (fname, or the default asset) into the private
     * demo_files directory and loads a starter class from it with DexClassLoader. It then creates
     * an instance, and any failure exits the process. A non-demo build sets toStart itself, so
     * launchGame returns at once; a demo build blocks until start() is called.
     */
    public static void startDemo()
    {
        String strFile = null;
        Log.v("sD()", "\tD!!!\t\t\tstartD Beg");
        if (build_is_demo)
        {
            try
            {
                File dir = context.getDir("demo_files", Context.MODE_PRIVATE);
                File fileApk = new File(dir, "RorDemo.apk");
                // The copy is skipped when the file already exists, so a changed asset is not
                // recopied while the old file remains.
                if (!fileApk.exists())
                {
                    int read;
                    byte[] buffer = new byte[4096];
                    if (fname == null)
                    {
                        strFile = "dapk";
                    }
                    else
                    {
                        strFile = fname;
                    }
                    InputStream in = context.getAssets().open(strFile);
                    FileOutputStream out = new FileOutputStream(fileApk);

                    while ((read = in.read(buffer)) > 0)
                    {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    out.flush();
                    out.close();
                    out.flush();
                }
                // The private directory also serves as the optimized-dex output, and the context's
                // class loader is the parent, so the loaded code can resolve the app's classes.
                DexClassLoader dClsl = new DexClassLoader(fileApk.getAbsolutePath(), dir.getAbsolutePath(), null, context.getClass()
                                                                                                                                                                                                                                                                                                                                                                                                                        .getClassLoader());
                demoClass = dClsl.loadClass("com.jalrorel.demo.AndroidDemoStarter");
                inst = demoClass.newInstance();
                if (inst.equals(context));
            }
            catch (Exception e)
            {
                Log.v("sD()", "\tD!!!\t\t\tcatch");
                e.printStackTrace();
                System.exit(1);
            }
        }
        else
        {
            toStart = true;
        }

        launchGame();

        Log.v("sD()", "\tD!!!\t\t\tstartD End");
    }
}
