package com.almevel.m4dplayer.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.almevel.m4dplayer.M4DClientApplication;
import com.almevel.m4dplayer.util.LogUtil;
import com.almevel.m4dplayer.util.Util;

import commands.Command;
import commands.CommandType;
import commands.ShellCommand;
import commands.StartServiceFromClassnameCommand;
import commands.StartServiceFromUriCommand;

public class CommandInvoker {

    private final static String TAG = "CommandInvoker";

    private String command = "";
    private CommandType cmdType = CommandType.UNKNOWN;
    private Command realCommand = null;

    private Context context = null;

    public static native String resolveCommandWithDictionary(String input);

    /* Resolves the command and builds the matching command object */
    private void parseCommand ()
    {
        if ((command == null) || (context == null))
        {
            LogUtil.error(TAG, "CommandInvoker::parseCommand", "Invalid command or context");
            realCommand = null;
            return;
        }

        /* Resolve on M4DServer dictionary if needed */
        command = resolveCommandWithDictionary(command);

        if (command.isEmpty())
        {
            realCommand = null;
        }
        else
        {
            LogUtil.debug(TAG, "CommandInvoker::parseCommand", "Command (" + cmdType.toString() + ") : " + command);

            /* Check if URI intent command */
            if (command.startsWith("intent:"))
            {
                realCommand = new StartServiceFromUriCommand(context, command);
            }
            /* Check if "command" service ID is in command */
            else if (command.contains("command"))
            {
                realCommand = parseStartServiceFromClassnameCommand(command, "command");
            }
            else if (command.contains("CommandLine"))
            {
                realCommand = parseStartServiceFromClassnameCommand(command, "CommandLine");
            }
            else
            {
                realCommand = new ShellCommand(command);
            }
        }
    }

    private Command parseStartServiceFromClassnameCommand (String command_input, String command_param)
    {
        String [] split_table_local = null;
        String [] split_table_percent = {"=", ":"};

        for (int i = 0; i < split_table_percent.length; ++i)
        {
            /* Try to use the splitter */
            split_table_local = command_input.split(command_param + split_table_percent[i]);

            if (split_table_local.length >= 2)
            {
                break;
            }
        }

        if (split_table_local.length >= 2)
        {
            LogUtil.info(TAG, "CommandInvoker::parseStartServiceFromClassnameCommand", "Parsing succeed");
            String parsedCommand = split_table_local[0].replace(" ", ""); /* Allow to handle every possible kind of command like classname=...,classname =, classname      =, classname :, classname  : ,classname= ... */
            String parsedParams = split_table_local[1];

            return new StartServiceFromClassnameCommand (context, parsedCommand, command_param, parsedParams);
        }
        else
        {
            LogUtil.error(TAG, "CommandInvoker::parseStartServiceFromClassnameCommand", "Parsing failed");
        }

        return null;
    }

    /* We launch the command */
    public void execute ()
    {
        /* Check if built command object is good */
        if (realCommand != null)
        {
            LogUtil.info(TAG, "CommandInvoker::execute", "Launch command (" + cmdType.toString() + ") : " + realCommand.getName());

            realCommand.execute();
        }
        else
        {
            LogUtil.debug(TAG, "CommandInvoker::execute", "Command null");
        }
    }

    public void executeOnMediaStartCommand ()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Util.getContext());
        String command = sharedPreferences.getString("pref_onMediaStartCommand_key", "");
        command = resolveCommandWithDictionary(command);

        if (command != null) {
            this.setContext(M4DClientApplication.appContext);
            this.setCommand(command, CommandType.ON_MEDIA_START_COMMAND);
            this.execute();
        }
    }

    public String getCommand() {
        return this.command;
    }

    public Context getContext()
    {
        return this.context;
    }

    /* The main purpose of this fat setter is to set command and parametres according to its type */
    public void setCommand (String command, CommandType cmdType)
    {
        /* Avoid to parse the same command again */
        if (this.command != command)
        {
            this.cmdType = cmdType;
            this.command = command;
            this.parseCommand();
        }
    }

    public void setContext (Context context)
    {
        this.context = context;
    }
}
