package com.lorlevik.tif.integrity;

import com.mks.api.CmdRunner;
import com.mks.api.Command;
import com.mks.api.IntegrationPointFactory;
import com.mks.api.Option;
import com.mks.api.response.APIException;
import com.mks.api.response.Response;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Wrapper around the Integrity Java API: one shared connection, command execution and a log file.
 *
 * The system property tif.integrity.cmdRunner may name a com.mks.api.CmdRunner class with a public
 * no-argument constructor; it is then used in place of a real server connection.
 */
public class IntegrityApi {

    private static IntegrityApi instance = null;

    private final File logFile = new File(System.getProperty("java.io.tmpdir"), "tif-utils.log");
    private CmdRunner cmdRunner = null;

    public static synchronized IntegrityApi getInstance() {
        if (instance == null) instance = new IntegrityApi();
        return instance;
    }

    /**
     * Connect to the server without prompting, then run "im connect" so that a server that cannot
     * be reached or refuses the user is reported here.
     */
    public void clientConnectSilent(String host, int port, String user, String password)
        throws IntegrityExceptionEx {
        Command cmd = new Command(Command.IM, "connect");
        cmd.addOption(new Option("hostname", host));
        cmd.addOption(new Option("port", Integer.toString(port)));
        cmd.addOption(new Option("user", user));
        cmd.addOption(new Option("password", password));
        try {
            String runnerClass = System.getProperty("tif.integrity.cmdRunner");
            if (runnerClass != null) {
                cmdRunner = (CmdRunner) Class.forName(runnerClass).newInstance();
            } else {
                cmdRunner = IntegrationPointFactory.getInstance().createIntegrationPoint(host, port)
                        .createSession(user, password).createCmdRunner();
            }
            cmdRunner.setDefaultHostname(host);
            cmdRunner.setDefaultPort(port);
            cmdRunner.setDefaultUsername(user);
            cmdRunner.setDefaultPassword(password);
            cmdRunner.execute(cmd);
        } catch (ReflectiveOperationException e) {
            throw new IntegrityExceptionEx(new APIException(e), cmd);
        } catch (APIException e) {
            throw new IntegrityExceptionEx(e, cmd);
        }
    }

    public Response execute(Command cmd) throws APIException {
        return cmdRunner.execute(cmd);
    }

    /**
     * Appends one line to the log file; a log that cannot be written is reported on stderr.
     */
    public void log(String message) {
        try (FileWriter out = new FileWriter(logFile, true)) {
            out.write(new Date() + " " + message + System.lineSeparator());
        } catch (IOException e) {
            System.err.println("Cannot write log " + logFile + ": " + e.getMessage());
        }
    }

    public File getLogFile() {
        return logFile;
    }
}
