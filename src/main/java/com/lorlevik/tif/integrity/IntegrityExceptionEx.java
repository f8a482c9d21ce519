package com.lorlevik.tif.integrity;

import com.mks.api.Command;
import com.mks.api.response.APIException;

/**
 * An Integrity command that failed: wraps the API's exception and the command's text.
 */
public class IntegrityExceptionEx extends IntegrityException {

    private final APIException wrapped;
    private final String command;

    public IntegrityExceptionEx(APIException wrapped, Command cmd) {
        super(wrapped.getMessage());
        initCause(wrapped);
        this.wrapped = wrapped;
        this.command = commandText(cmd);
    }

    /**
     * The command as it is typed, with the value of --password left out.
     */
    private static String commandText(Command cmd) {
        StringBuilder buff = new StringBuilder();
        for (String part : cmd.toStringArray()) {
            if (buff.length() > 0) buff.append(" ");
            buff.append(part.startsWith("--password=") ? "--password=*****" : part);
        }
        return buff.toString();
    }

    public String getWrappedMessage() {
        return wrapped.getMessage();
    }

    public String getCommand() {
        return command;
    }
}
