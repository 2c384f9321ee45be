package com.jalrorel.game;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Asks the native side to show a message box. Each Runnable among the parameters is a button: it is registered
 * under its key for this dialog's id and runs when the native side reports "dialog.result" for it.
 */
class ShowMessageBoxCommand extends ActCommand
{
    private static int nextDialogId = 0;

    public ShowMessageBoxCommand()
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
        String dialogId;
        synchronized (ShowMessageBoxCommand.class)
        {
            dialogId = String.valueOf(++nextDialogId);
        }
        Hashtable<Object, Object> strParams = new Hashtable<Object, Object>();
        if (params != null)
        {
            for (Enumeration keys = params.keys(); keys.hasMoreElements(); )
            {
                Object key = keys.nextElement();
                Object value = params.get(key);
                if (value instanceof Runnable)
                {
                    ApplicationDemo.addButtonCallback(dialogId, key.toString(), (Runnable) value);
                    value = "button";
                }
                strParams.put(key, value);
            }
        }
        strParams.put("id", dialogId);
        return formatParams(strParams);
    }
}
