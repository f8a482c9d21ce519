/*
 * Adds one source-to-target type pair to the allowed types of a relationship field on an Integrity
 * server. main parses the options, the constructor connects, and doUpdate reads the field's
 * current allowedTypes into a map of source type to target list. It adds the pair if it is missing
 * and then writes the whole map back with editfield. Nothing is written when the pair already
 * exists. Integrity and API failures exit with code 3 and command-line errors exit with code 5.
 */
package com.lorlevik.tif.util;

import com.mks.api.Command;
import com.mks.api.Option;
import com.mks.api.response.APIException;
import com.mks.api.response.Field;
import com.mks.api.response.Item;
import com.mks.api.response.ItemList;
import com.mks.api.response.Response;
import com.mks.api.response.WorkItem;
import com.lorlevik.tif.integrity.IntegrityApi;
import com.lorlevik.tif.integrity.IntegrityExceptionEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * User utility for adding a source to target type pair to a relationship field.
 */
public class UpdateRelationship {
    /**
     * Shared IntegrityApi instance set by the constructor; every server command and log line in
     * this class goes through it.
     */
    private IntegrityApi api = null;        // API SDK wrapper

    /**
     * Static and false here, so debug() and dumpArgs print nothing unless this value is changed.
     */
    private static boolean debug = false;

    public static void main(String[] args) {

        UpdateRelationship upd = null;

        try {
            CommandLine cmd = processOptions(args);

            // processOptions has already parsed the port, so a non-numeric or absent port ends in
            // a ParseException and exit code 5 before this parse runs.
            upd = new UpdateRelationship(cmd.getOptionValue("hostname"),
                    Integer.parseInt(cmd.getOptionValue("port")),
                    cmd.getOptionValue("user"),
                    cmd.getOptionValue("password"));

            upd.debug("Updating relationship " + args[0]);
            // The relationship option names the forward relationship field whose allowed types are
            // edited.
            upd.doUpdate(cmd.getOptionValue("relationship"),
                    cmd.getOptionValue("source"), cmd.getOptionValue("target"));
            upd.debug("Log file: " +  upd.getApi().getLogFile().getAbsolutePath());

        } catch (NumberFormatException e) {
            System.err.println("Invalid port: " + args[7]);
            System.err.println(e.getMessage());
            System.exit(3);
        } catch (IntegrityExceptionEx e) {
            System.err.println("Integrity error: " + e.getWrappedMessage());
            System.err.println("For command: " + e.getCommand());
            System.exit(3);
        } catch (APIException e) {
            System.err.println("Integrity API error: " + e.getMessage());
            System.err.println("For command: " + e.getResponse().getCommandString());
            System.exit(3);
        } catch (ParseException e) {
            System.err.println("Command line error: " + e.getMessage());
            help();
            System.exit(5);
        }
    }

    /**
     * The parser treats every option as optional. Only the port is checked here: a
     * NumberFormatException, which Integer.parseInt also throws for a null port, becomes a
     * ParseException so that main prints the help text.
     */
    private static CommandLine processOptions(String[] args) throws ParseException {

        Options options = new Options();
        options.addOption("relationship", true,
                "The name of the relatitionship to update");
        options.addOption("source", true,
                "The source type to relate");
        options.addOption("target", true,
                "The target type to relate");
        options.addOption("hostname", true,
                "Integrity server name");
        options.addOption("port", true,
                "Integrity port.");
        options.addOption("user", true,
                "Integrity user.");
        options.addOption("password", true,
                "Integrity password.");

        CommandLineParser parser = new BasicParser();
        CommandLine cmd = parser.parse(options, args);

        String portStr = cmd.getOptionValue("port");
        try {
            Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            throw new ParseException("Integrity port value must be an integer: " + portStr);
        }

        return cmd;
    }

    private void debug(String mess) {
        if (debug) System.out.println(mess);
    }

    private static void dumpArgs(String[] args) {
        if (debug) {
            for (int i = 0; i < args.length; i++) {
                System.out.println("Argument " + i + "=" + args[i]);
            }
        }
    }

    /**
     * Connect to the server for updating relationships.
     *
     * @param host the IP name of the server.
     * @param port the server client port.
     * @param user user login id.
     * @param password user password.
     */
    public UpdateRelationship (String host, int port, String user, String password) throws IntegrityExceptionEx {
         // The connection is made silently before any command is built, and later calls on api
         // reuse this same instance.
         api = IntegrityApi.getInstance();
         api.clientConnectSilent(host, port, user, password);
         api.log("Updating relationship on server: " + host + ":" + port);
     }

    public void doUpdate(String forward, String source, String target)
        throws IntegrityExceptionEx, APIException {

        // editfield receives the complete allowedTypes value built from this map, so the existing
        // pairs are read first and kept alongside the new one.
        HashMap<String, List<String>> fwAllowed = getAllowedTypes(forward);
        if (fwAllowed.containsKey(source)) {
            List<String> targets = fwAllowed.get(source);
            // For example, current {A=[B]} and a request for A to C give {A=[B,C]}, which is
            // written as "A:B,C;". A request for A to B only logs and leaves the server untouched.
            if (!targets.contains(target)) {
                // targets is the same list object stored in fwAllowed, so adding to it changes the
                // map that updateRelationship sends.
                targets.add(target);
                api.log("Adding relationship to existing " + source + " to " + target);
                updateRelationship(forward, fwAllowed);
                api.log("Done");
            } else {
                api.log("Relationship " + source + " to " + target + " already exists, ignoring.");
            }
        } else {
            // Add new source & target
            List<String> newTarget = new ArrayList<String>();
            newTarget.add(target);
            fwAllowed.put(source, newTarget);
            api.log("Creating new relationship from " + source + " to " + target);
            updateRelationship(forward, fwAllowed);
            api.log("Done");
        }
    }

    /**
     * Runs "im fields" with the field as the selection and asks for allowedTypes only. Each Item
     * in that list has the source type as its id and a "to" list whose Item ids are the target
     * types. A source type with an empty "to" list maps to an empty list.
     */
    private HashMap<String, List<String>> getAllowedTypes(String field)
        throws IntegrityExceptionEx, APIException {
        HashMap<String, List<String>> ret = new HashMap<String, List<String>>();
        Command cmd = new Command(Command.IM, "fields");
        cmd.addOption(new Option("fields", "allowedTypes"));
        cmd.addSelection(field);
        Response res = api.execute(cmd);

        // The work item is looked up by the same name used as the selection, so the field name
        // must match exactly.
        WorkItem wkProps = res.getWorkItem(field);
        Field propsField = wkProps.getField("allowedTypes");
        ItemList itemList = (ItemList) propsField.getList();

        for (Object obj : itemList) {
            Item item = (Item) obj;
            String source = item.getId();
            List<String> targets = new ArrayList<String>();
            ret.put(source, targets);
            ItemList toList = (ItemList)item.getField("to").getList();
            for (Object toObj : toList) {
                Item toItem = (Item)toObj;
                String target = toItem.getId();
                targets.add(target);
            }
        }
        return ret;
    }

    /**
     * The APIException is wrapped together with the command, so that main can print both the error
     * text and the command that failed.
     */
    private void updateRelationship(String field, HashMap<String, List<String>> allowed)
        throws IntegrityExceptionEx {
        Command cmd =  new Command(Command.IM, "editfield");
        String typesStr = makeTypesString(allowed);
        cmd.addOption(new Option("allowedTypes", typesStr));
        cmd.addSelection(field);
        try {
            api.execute(cmd);
        	debug("Updated relationship " + field + " OK.");
        } catch (APIException e) {
        	throw new IntegrityExceptionEx(e, cmd);
        }
    }

    /**
     * Builds "source:t1,t2;" for each source, e.g. {A=[B,C]} gives "A:B,C;" and {A=[]} gives "A:;".
     * deleteCharAt drops the comma after the last target. Sources appear in HashMap order, so
     * their order is not fixed between runs.
     */
    private String makeTypesString(HashMap<String, List<String>> allowed) {
        StringBuilder buff = new StringBuilder();
        for (String source : allowed.keySet()) {
            buff.append(source).append(":");
            for (String target: allowed.get(source)) {
                buff.append(target).append(",");
            }
            if (!allowed.get(source).isEmpty()) buff.deleteCharAt(buff.length() - 1);
            buff.append(";");
        }
        return buff.toString();
    }

    public IntegrityApi getApi() {
        return api;
    }

    /**
     * main calls this after a ParseException, just before it exits with code 5.
     */
    public static void help() {
        System.out.print("Update a relationship. Version " + TifUtils.TIF_UTILS_VER + "\n");
        System.out.print("Usage:\n");
        System.out.print("       java com.lorlevik.tif.util.UpdateRelationship <options> \n");
        System.out.print(" -relationship    : Forward relationship to update.\n");
        System.out.print(" -source          : The source type for the relationship.\n");
        System.out.print(" -target          : The target type for the relationship.\n");
        System.out.print(" -user            : username for the server connection.\n");
        System.out.print(" -password        : password for the server connection.\n");
        System.out.print(" -hostname        : server name.\n");
        System.out.print(" -port            : server port.\n\n");
        System.out.print(" \n");
    }

}
