package com.lorlevik.tif.util;

import com.mks.api.Command;
import com.mks.api.Option;
import com.mks.api.response.APIException;
import com.mks.api.response.Response;
import com.mks.api.response.WorkItem;
import com.mks.api.response.WorkItemIterator;
import com.lorlevik.tif.integrity.IntegrityApi;
import com.lorlevik.tif.integrity.IntegrityExceptionEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;

/**
 * Move presentation templates between the raw and the working template directories.
 */
public class ProcessPresentationTemplate {

    private IntegrityApi api = null;        // API SDK wrapper
    private String serverName = "";               // Server connection name

    private static boolean debug = false;

    public static final String SERVER_TAG = "<<SERVER>>";

    /**
     * Parses options, connects, then runs exactly one of get or put. Each kind of failure gets its
     * own exit code: 3 for a server error, 4 for an API error, 5 for a bad command line (after
     * printing help) and 6 for template file I/O.
     */
    public static void main(String[] args) {

        ProcessPresentationTemplate upd = null;

        try
        {
            CommandLine cmd = processOptions(args);

            // processOptions has already checked that the port parses as an integer, so this
            // parseInt does not throw here.
            upd = new ProcessPresentationTemplate(cmd.getOptionValue("hostname"),
                    Integer.parseInt(cmd.getOptionValue("port")),
                    cmd.getOptionValue("user"),
                    cmd.getOptionValue("password"));

            upd.debug("Processing template: " + cmd.getOptionValue("template"));
            // processOptions guarantees that exactly one of the two flags is set, so the else
            // branch always means -putTemplate.
            String templateDir = cmd.getOptionValue("templateDir");
            String[] templates = cmd.getOptionValues("template");
            if (templates == null) {
                // No -template: every .xml file in raw/ for get, or in the template directory for put.
                File dir = cmd.hasOption("getTemplate") ? new File(templateDir, "raw") : new File(templateDir);
                templates = dir.list(new SuffixFileFilter(".xml"));
                if (templates == null) throw new FileNotFoundException(dir.getPath());
            }
            for (String template : templates) {
                if (cmd.hasOption("getTemplate")) {
                    upd.doGet(template, templateDir);
                } else {
                    upd.doPut(template, templateDir);
                }
            }
            upd.debug("Log file: " +  upd.getApi().getLogFile().getAbsolutePath());

        } catch (IntegrityExceptionEx e) {
            System.err.println("Integrity error: " + e.getWrappedMessage());
            System.err.println("For command: " + e.getCommand());
            System.exit(3);
        } catch (APIException e) {
            System.err.println("Integrity API error: " + e.getMessage());
            System.err.println("For command: " + e.getResponse().getCommandString());
            System.exit(4);
        } catch (ParseException e) {
            System.err.println("Command line error: " + e.getMessage());
            help();
            System.exit(5);
        } catch (IOException e) {
            System.err.println("Error processing template file: " + e.getMessage());
            System.exit(6);
        }
    }

    /**
     * No option is marked required, so an option left off the command line comes back as null from
     * getOptionValue.
     */
    private static CommandLine processOptions(String[] args) throws ParseException {
        Options options = new Options();
        options.addOption("getTemplate", false,
                "Get a template from the server to the TIF environment.");
        options.addOption("putTemplate",
                false, "Put a template from the TIF environment to the server.");
        options.addOption("templateDir", true,
                "Environment location to copy the templates to or from.");
        options.addOption("template", true,
                "Name of the template to process.");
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

        // Equal results mean both flags are present or both are absent; both cases are rejected.
        if (cmd.hasOption("getTemplate") == cmd.hasOption("putTemplate")) {
            throw new ParseException("Must specify EITHER -getTemplate OR -putTemplate");
        }

        // Integer.parseInt(null) throws NumberFormatException, so a missing -port is also reported
        // here as a ParseException, with "null" as the value.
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

    /**
     * Connect to the server and remember its connection name.
     *
     * @param host server name text
     * @param port integrity server client port
     * @param user user login name
     * @param password user password
     * @throws IntegrityExceptionEx
     */
    public ProcessPresentationTemplate(String host, int port, String user,
                                       String password) throws IntegrityExceptionEx {
        // The connection name becomes host:port, e.g. host "srv" and port 7001 give "srv:7001".
        // doGet replaces this text with SERVER_TAG and doPut writes it back.
        api = IntegrityApi.getInstance();
        api.clientConnectSilent(host, port, user, password);
        serverName = host + ":" + port;
    }

    /**
     * Copy the templates from the server to the local environment for editing.
     * Field ids are replaced by their corresponding names. In addition, the server connection path
     * is replaced by a template reference.
     *
     * @param templateName the name of the presentation template.
     * @param templateDir the directory where the modified or raw templates are located.
     * @throws APIException
     * @throws IOException
     */
    public void doGet(String templateName, String templateDir) throws APIException, IOException{
        // Reads raw/<templateName> under templateDir and writes templateName directly under
        // templateDir, replacing any file already there.
        HashMap<Integer, String> idHash = getIdToNameHash();
        replaceFieldIdsWithNames(templateName, templateDir, idHash);
    }

    /**
     * Replace all field name values in the template with the corresponding field ids.
     *
     * @throws APIException
     */
    public void doPut(String templateName, String templateDir) throws APIException, IOException {
        // Reads the processed template and writes the raw copy, the reverse direction of doGet.
        HashMap<String, Integer> nameHash = getNameToIdHash();
        replaceFieldNamesWithIds(templateName, templateDir, nameHash);
    }

    /**
     * Get a map of Integrity id to field name.
     *
     * @return the Integrity id to name hash map.
     * @throws APIException
     */
    private HashMap<Integer, String> getIdToNameHash() throws APIException {
        // Both maps come from the same field query. The work item id is used as the field name,
        // and a repeated id keeps the last name seen.
        HashMap<Integer, String> ret = new HashMap<Integer, String>();
        Command cmd = new Command(Command.IM, "fields");
        cmd.addOption(new Option("fields", "id,name"));
        Response res = api.execute(cmd);

        WorkItemIterator iter = res.getWorkItems();
        while (iter.hasNext()) {
            WorkItem wk = iter.next();
            Integer id = wk.getField("id").getInteger();
            String name = wk.getId();
            ret.put(id, name);
        }
        return ret;
    }

    /**
     * Get a map of Integrity name to id.
     *
     * @return the Integrity name to id hash map.
     * @throws APIException
     */
    private HashMap<String, Integer> getNameToIdHash() throws APIException {
        // The inverse of getIdToNameHash. A repeated name keeps the last id seen.
        HashMap<String, Integer> ret = new HashMap<String, Integer>();
        Command cmd = new Command(Command.IM, "fields");
        cmd.addOption(new Option("fields", "id,name"));
        Response res = api.execute(cmd);

        WorkItemIterator iter = res.getWorkItems();
        while (iter.hasNext()) {
            WorkItem wk = iter.next();
            Integer id = wk.getField("id").getInteger();
            String name = wk.getId();
            ret.put(name, id);
        }
        return ret;
    }

    /**
     * Replace field ids with their names.
     * Also replace the server connection with a placeholder tag.
     *
     * @param templateName simple file name of the raw template.
     * @param templateDir the directory where the modified or raw templates are located.
     * @param idHash hash map of field ids and names.
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void replaceFieldIdsWithNames(String templateName, String templateDir, HashMap<Integer, String> idHash)
        throws FileNotFoundException, IOException {
        // For templateDir "t" and templateName "a.xml", this reads t/raw/a.xml and writes t/a.xml.
        File rawFile = new File(templateDir, "raw/" + templateName);
        File procFile = new File(templateDir, templateName);

        FileInputStream rawIn = null;
        FileOutputStream procOut = null;
        try {
            rawIn = new FileInputStream(rawFile);
            String content = IOUtils.toString(rawIn, "UTF-8");
            // Each id is rewritten in both fieldID and visibleFieldID attributes. The pattern
            // includes both quotes, so id 12 matches fieldID="12" but not fieldID="123".
            for (Integer id : idHash.keySet()) {
                String idPattern = "fieldID=\"" + id.toString() + "\"";
                String namePattern = "fieldID=\"" + idHash.get(id) + "\"";
                content = content.replace(idPattern, namePattern);
                idPattern = "visibleFieldID=\"" + id.toString() + "\"";
                namePattern = "visibleFieldID=\"" + idHash.get(id) + "\"";
                content = content.replace(idPattern, namePattern);
            }
            // The host:port text is replaced with SERVER_TAG so the processed file does not hold
            // this run's connection.
            content = content.replaceAll(getServerName(), SERVER_TAG);
            // The output is opened only after the input is fully read and rewritten. A read
            // failure therefore leaves the existing processed file untouched, because opening the
            // stream is what truncates it.
            procOut = new FileOutputStream(procFile);
            IOUtils.write(content, procOut, "UTF-8");

        } finally {
            if (rawIn != null) rawIn.close();
            if (procOut != null) procOut.close();
        }
    }

    /**
     * Replace field names with their ids.
     * Also replace the placeholder tag with the server connection.
     *
     * @param templateName simple file name of the raw template.
     * @param templateDir the directory where the modified or raw templates are located.
     * @param nameHash hash map of field names and ids.
     * @throws FileNotFoundException
     * @throws IOException
     */
    private void replaceFieldNamesWithIds(String templateName, String templateDir, HashMap<String, Integer> nameHash)
    throws FileNotFoundException, IOException {
        // The paths are the same as in replaceFieldIdsWithNames, but the roles are swapped:
        // t/a.xml is read and t/raw/a.xml is written.
        File rawFile = new File(templateDir, "raw/" + templateName);
        File procFile = new File(templateDir, templateName);

        FileInputStream procIn = null;
        FileOutputStream rawOut = null;
        try {
            procIn = new FileInputStream(procFile);
            String content = IOUtils.toString(procIn, "UTF-8");
            // The quotes around the name keep "Summary" from matching inside fieldID="Summary2".
            for (String name : nameHash.keySet()) {
                String idPattern = "fieldID=\"" + name + "\"";
                String namePattern = "fieldID=\"" + nameHash.get(name).toString() + "\"";
                content = content.replace(idPattern, namePattern);
                idPattern = "visibleFieldID=\"" + name + "\"";
                namePattern = "visibleFieldID=\"" + nameHash.get(name).toString() + "\"";
                content = content.replace(idPattern, namePattern);
            }
            // SERVER_TAG is filled in with this run's host:port, so a template fetched from one
            // server can be put to another.
            content = content.replaceAll(SERVER_TAG, getServerName());
            // As in doGet, the destination is truncated only after the whole source has been read
            // and converted.
            rawOut = new FileOutputStream(rawFile);
            IOUtils.write(content, rawOut, "UTF-8");

        } finally {
            if (procIn != null) procIn.close();
            if (rawOut != null) rawOut.close();
        }
    }

    public String getServerName() {
        return serverName;
    }

    public IntegrityApi getApi() {
        return api;
    }
    
    public static void help() {
        System.out.print("Move presentation templates. Version " + TifUtils.TIF_UTILS_VER + "\n");
        System.out.print("Usage:\n");
        System.out.print("       java com.lorlevik.tif.util.ProcessPresentationTemplate <options> \n");
        System.out.print(" -templateDir        : working location of the templates.\n");
        System.out.print(" -getTemplate        : copy the templates from the server to the working directory, replacing\n");
        System.out.print("                       the field IDs with the field names derived from the specified server.\n");
        System.out.print(" -putTemplate        : copy the templates from the working directory to the server\n");
        System.out.print("                       directory, replacing the field names with field IDs derived\n");
        System.out.print("                       from the specified server.\n");
        System.out.print(" -template           : Template to process. You may specify multiple templates.\n");
        System.out.print("                       If no templates are specified, process all .xml files in the relavant directory.\n");
        System.out.print(" -user               : username for the server connection.\n");
        System.out.print(" -password           : password for the server connection.\n");
        System.out.print(" -hostname           : server name.\n");
        System.out.print(" -port               : server port.\n\n");
        System.out.print(" \n");
    }
}
