/*
 * A command runs through execute, which stores the call id that executeCommand returns and then
 * marks it executed; later setJniReturnValue turns the native int result into the return value and
 * marks it completed. The flags are volatile, and completed is written after retValue, so a thread
 * that reads completed as true also sees the value. formatParams serialises parameters for
 * subclasses.
 */
package com.jalrorel.game;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A command that the native side executes; the caller waits on it until the result is set.
 */
abstract class Command
{
    /**
     * Stays -1 until execute has run.
     */
    private int commandCallId = -1;
    private volatile boolean executed = false;
    private volatile boolean completed = false;
    private Object retValue = null;

    protected abstract int executeCommand();
    protected abstract Object processReturnValue(int returnValue);

    public void execute()
    {
        commandCallId = executeCommand();
        executed = true;
    }

    public boolean isExecuted()
    {
        return executed;
    }

    public int getCommandCallId()
    {
        return commandCallId;
    }

    public void setJniReturnValue(int returnValue)
    {
        retValue = processReturnValue(returnValue);
        completed = true;
    }

    public boolean isCompleted()
    {
        return completed;
    }

    public Object getRetValue()
    {
        return retValue;
    }

    /**
     * Writes the parameters in the "key=value, key=value" form that ApplicationDemo.parseParams reads.
     */
    protected static String formatParams(Hashtable params)
    {
        StringBuilder ret = new StringBuilder();
        if (params != null)
        {
            for (Enumeration keys = params.keys(); keys.hasMoreElements(); )
            {
                Object key = keys.nextElement();
                // Separator only between pairs: a table holding a=1 and b=2 gives "a=1, b=2", in
                // the Hashtable's enumeration order; null or empty params give "".
                if (ret.length() > 0) ret.append(", ");
                ret.append(key).append('=').append(params.get(key));
            }
        }
        return ret.toString();
    }
}
