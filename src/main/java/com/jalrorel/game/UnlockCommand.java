package com.jalrorel.game;

import java.util.Hashtable;

/**
 * Asks the native side to unlock the demo; the result is true when it did.
 */
class UnlockCommand extends ActCommand
{
    public UnlockCommand()
    {
    }

    @Override
    protected Object makeCommandResult(int returnValue)
    {
        return Boolean.valueOf(returnValue != 0);
    }

    @Override
    protected String parseCommandParams(Hashtable params)
    {
        return formatParams(params);
    }
}
