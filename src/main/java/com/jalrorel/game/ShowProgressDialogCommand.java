package com.jalrorel.game;

import java.util.Hashtable;

/**
 * Asks the native side to show a progress dialog; the result is the native answer.
 */
class ShowProgressDialogCommand extends ActCommand
{
    public ShowProgressDialogCommand()
    {
    }

    @Override
    protected Object makeCommandResult(int returnValue)
    {
        return Integer.valueOf(returnValue);
    }

    @Override
    protected String parseCommandParams(Hashtable params)
    {
        return formatParams(params);
    }
}
