/*
 * Turns an action id and a parameter table into a command whose execution hands the id and a
 * serialized parameter string to the native side, then converts the native return value into a
 * result object. Subclasses supply the serialization and the result conversion. The base class
 * stores the id and the params and forwards both through ApplicationDemo.executeCommand.
 */
package com.jalrorel.game;

import android.util.Log;

import java.util.Hashtable;

abstract class ActCommand extends Command
{
    private int id;
    private Hashtable params;

    /**
     * Returns null for any id other than the three known actions, so callers must check the
     * result. The id and params are set only on a command that was created.
     */
    public static ActCommand createCommand(int id, Hashtable params)
    {
        Log.v("ActCommand", "DW ActCommand createCommand 0");
        ActCommand ret = null;
        switch (id)
        {
            case ApplicationDemo.ACT_DEMO_UNLOCK:
                ret = new UnlockCommand();
                break;
            case ApplicationDemo.ACT_SHOW_PROGRESS_DIALOG:
                ret = new ShowProgressDialogCommand();
                break;
            case ApplicationDemo.ACT_SHOW_MESSAGE_BOX:
                ret = new ShowMessageBoxCommand();
                break;
            default:
        }
        Log.v("ActCommand", "DW ActCommand createCommand 1");

        if (ret != null)
        {
            ret.id = id;
            ret.params = params;
        }
        Log.v("ActCommand", "DW ActCommand createCommand 2");
        return ret;
    }

    @Override
    protected int executeCommand()
    {
        Log.v("ActCommand", "DW ActCommand executeCommand 0");
        String strParams = parseCommandParams(params);
        Log.v("ActCommand", "DW ActCommand executeCommand id = " + id + " params = " + strParams);
        Log.v("ActCommand", "DW ActCommand executeCommand 1");
        // The native side returns an int for this call.
        // ApplicationDemo.executeCommandFinishedWithResult later matches incoming call ids against
        // each command's getCommandCallId.
        int commandCallId = ApplicationDemo.executeCommand(id, strParams);
        Log.v("ActCommand", "DW ActCommand executeCommand commandCallId=" + commandCallId);
        return commandCallId;
    }

    @Override
    protected Object processReturnValue(int returnValue)
    {
        return makeCommandResult(returnValue);
    }

    protected abstract Object makeCommandResult(int returnValue);
    protected abstract String parseCommandParams(Hashtable params);
}
