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
import com.lorlevik.tif.integrity.IntegrityException;
import com.lorlevik.tif.integrity.IntegrityExceptionEx;

import java.util.HashMap;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * User utility for updating types to add properties.
 */
public class UpdateTypeProperty {

    private static boolean debug = false;
    private HashMap<String, IntegrityTypeProperty> mksProps = new HashMap<String, IntegrityTypeProperty>();
    private IntegrityApi api = null;

    /**
     * Exit codes: 3 for a bad port, 4 for an Integrity error (stack trace on stdout) and 5 for a
     * command-line error (after printing help).
     */
    public static void main(String[] args) {

        UpdateTypeProperty upd = null;

        try {

            CommandLine cmd = processOptions(args);

            upd = new UpdateTypeProperty(cmd.getOptionValue("hostname"),
                    Integer.parseInt(cmd.getOptionValue("port")),
                    cmd.getOptionValue("user"),
                    cmd.getOptionValue("password"));

            upd.debug("Adding property to type " + cmd.getOptionValue("propName"));
            upd.debug("Log file: " +  upd.getApi().getLogFile().getAbsolutePath());
            upd.doUpdate(cmd.getOptionValue("type"), cmd.getOptionValue("propName"),
                    cmd.getOptionValue("propValue"), cmd.getOptionValue("propDesc"));

        } catch (NumberFormatException e) {
            System.err.println("Invalid port: " + args[7]);
            System.err.println(e.getMessage());
            System.exit(3);
        } catch (IntegrityException ex) {
            System.err.println("Integrity error: " + ex.getAppendableMessage());
            ex.printStackTrace(System.out);
            System.exit(4);
        } catch (ParseException e) {
            System.err.println("Command line error: " + e.getMessage());
            help();
            System.exit(5);
        }
    }

    private static CommandLine processOptions(String[] args) throws ParseException {
        Options options = new Options();
        options.addOption("type", true, "The name of the type to update");
        options.addOption("propName", true,
                "The property name");
        options.addOption("propValue", true,
                "The property value");
        options.addOption("propDesc", true,
                "The property description");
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

        // A missing -port makes parseInt(null) throw NumberFormatException, which is reported as a
        // ParseException.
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
     * Ctor
     * Connect to the server for user input.
     *
     * @param host server name text
     * @param port integrity server client port
     * @param user user login name
     * @param password user password
     */
    public UpdateTypeProperty (String host, int port, String user, String password) throws IntegrityExceptionEx {
         // Connect to the server
         api = IntegrityApi.getInstance();
         api.clientConnectSilent(host, port, user, password);
     }

    /**
     * Add or update the property value of an existing type.
     *
     * @param type the Integrity type.
     * @param name the property name to set or update.
     * @param value the value to set.
     * @param desc an optional description. If empty, creates a property with an
     * undefined description, ie. the default description is NULL.
     * @throws IntegrityException
     */
    public void doUpdate(String type, String name, String value, String desc) throws IntegrityException {

        // Read-modify-write. The type's current properties are read first so the set written back
        // keeps them alongside the new or extended one.
        readProperties(type);

        debug("Adding property  " + name + "=" + value);
        addProperty(new IntegrityTypeProperty(name, value, desc));

        writeProperties(type);
    }

    /**
     * Read the type properties from Integrity and place them in a map.
     *
     * @throws IntegrityException thrown if the properties cannot be read.
     */
    private void readProperties(String type) throws IntegrityException {
        try {
            // Cleared so a second call on the same instance does not carry properties from an
            // earlier type into this one.
            mksProps.clear();
            Command cmd = new Command(Command.IM, "types");  // get type info
            cmd.addOption(new Option("fields", "properties"));
            cmd.addSelection(type);             // add our selection
            Response res = api.execute(cmd);      // send command & get results

            WorkItem wkProps = res.getWorkItem(type);
            Field propsField = wkProps.getField("properties");
            ItemList itemList = (ItemList) propsField.getList();  // get Item list
            for (Object obj : itemList) {
                Item item = (Item) obj;
                String name = item.getField("name").getString();
                String value = item.getField("value").getString();
                String desc = item.getField("description").getString();
                IntegrityTypeProperty prop = new IntegrityTypeProperty(name, value, desc);
                // Keyed by name; if the server returns a name twice, the last entry wins.
                mksProps.put(prop.getName(), prop);
                debug("Param: " + name  + ":" +  value + "-" + desc);
            }
        } catch (APIException e) {
            // APIException is wrapped so callers handle only IntegrityException.
            throw new IntegrityException("Error reading properties" + e);
        }
    }

    /**
     * For an existing name, the new value is appended with a ";" separator: "a" plus "b" gives
     * "a;b", and "a;" plus "b" also gives "a;b". The existing description is kept and the new one
     * is ignored. A null current value is replaced outright. A new name is stored as given,
     * description included.
     */
    private void addProperty(IntegrityTypeProperty prop) {
        if (mksProps.containsKey(prop.getName())) {
            //  Append or update ...
            IntegrityTypeProperty p = mksProps.get(prop.getName());
            String currVal = p.value;
            if (currVal == null){
                p.value = prop.value;
            } else {
                String sep = "";
                if (!currVal.endsWith(";")) sep = ";";
                p.value = currVal + sep + prop.value;
            }
            debug("Appending property " + prop.getName() + "=" + p.value + "\n");
        } else {
            debug("Adding new property " + prop.getName() + "=" + prop.value + "\n");
            mksProps.put(prop.getName(), prop);
        }
    }

    /**
     * Write all of the properties to the source type.
     *
     * @param type the Integrity type name.
     * @throws IntegrityException thrown if the prperties cannot be written.
     */
    private void writeProperties(String type) throws IntegrityException {
        try {
            // The properties option carries the full set built by makePropsString.
            Command cmd = new Command(Command.IM, "edittype");
            String propsStr = makePropsString();
            debug("\n\nProps:\n" + propsStr + "\n\n");
            cmd.addOption(new Option("properties", propsStr));
            cmd.addSelection(type);
            api.execute(cmd);
            debug("Wrote properties to " + type + " OK.");
        } catch (APIException e) {
            throw new IntegrityException("Error writing properties" + e);
        }
    }

    /**
     * Construct a string representation of a type fields's properties.
     *
     * We need to escape property components if they contain a Integrity
     * property delimiter.
     *
     * @return String description of all the properties.
     */
    protected String makePropsString()
    {
        // Writes entries as "name:value:description" joined by ";". A null value or description
        // leaves its slot empty, e.g. name "p", value null, description "d" gives "p::d". Entries
        // follow HashMap order.
        StringBuilder buff = new StringBuilder();

         // Dump properties as a String of "name:value:description" entries
         for (IntegrityTypeProperty prop : mksProps.values()) {
            // The separator goes before every entry except the first, so the string has no leading
            // or trailing ";".
            if (buff.length() > 0) {
                buff.append(";");
            }
            debug("Adding property: " + prop.getName() + " : " + prop.getValue());
            buff.append(escape(prop.getName()));  // escape property components if needed
            buff.append(":");
            if (prop.getValue() != null) {
                buff.append(escape(prop.getValue()));
            }
            buff.append(":");
            if (prop.getDescription() != null) {
                buff.append(escape(prop.getDescription()));
            }
        }
        return buff.toString();  // return the result
    }

    public IntegrityApi getApi() {
        return api;
    }

     /**
      * Escape illegal property chars for Integrity.
      *
      * @param str the string to escape.
      * @return the escaped string.
      */
     public static String escape(String str) {
        // Puts a backslash before each ":" and ";", e.g. "a:b;c" becomes "a\:b\;c". A value joined
        // in addProperty as "a;b" is therefore written as "a\;b". Backslashes already present are
        // left as they are. A null str throws NullPointerException.
        str = str.replaceAll("\\:", "\\\\:");
        str = str.replaceAll("\\;", "\\\\;");
        return str;
    }

     /**
     * Inner class for Integrity type properties.
     *
     * Simple container for Integrity type properties.
     */
    public class IntegrityTypeProperty {
        private String name;
        private String value;
        private String description;

        /**
         * Ctor
         * Setup a mks parameter with an empty description.
         * @param name simple prperty name.
         * @param value property value.
         */
        public IntegrityTypeProperty(String name, String value)
        {
            this.name = name;
            // This constructor stores the escaped value. The three-argument constructor, used by
            // readProperties and doUpdate, stores the value unchanged.
            this.value = escape(value);  // escape parameter components if needed
            description = "";
        }

        /**
         * Ctor
         * Setup an mks parameter
         *
         * @param name simple prperty name.
         * @param value property value.
         * @param description property description.
         */
        public IntegrityTypeProperty(String name, String value, String description)
        {
            this.name = name;
            this.value = value;
            this.description = description;
        }
        
        /**
         * Equality and hashCode use the name only, matching how mksProps is keyed. The name must
         * not be null, or both methods throw NullPointerException.
         */
        public boolean equals(Object o) {
        	if (! (o instanceof IntegrityTypeProperty)) return false;
        	IntegrityTypeProperty prop = (IntegrityTypeProperty)o;
        	if(name.equals(prop.name)) return true;
        	return false;
        }
        
        public int hashCode()
        {
        	return name.hashCode();
    	}

        public String getName() { return name; }
        public String getValue() { return value; }
        public String getDescription() { return description; }
         public void setDescription(String desc) {
    		this.description = desc;
    	}
    }

    public static void help() {
        System.out.print("Update a type property. Version " + TifUtils.TIF_UTILS_VER + "\n");
        System.out.print("Usage:\n");
        System.out.print("       java com.lorlevik.tif.util.UpdateTypeProperty <options> \n");
        System.out.print(" -type               : name of the type to update.\n");
        System.out.print(" -propName           : the property name to add or update.\n");
        System.out.print(" -propValue          : the property value.\n");
        System.out.print(" -propDesc           : A description for the property.\n");
        System.out.print(" -user               : username for the server connection.\n");
        System.out.print(" -password           : password for the server connection.\n");
        System.out.print(" -hostname           : server name.\n");
        System.out.print(" -port               : server port.\n\n");
        System.out.print(" \n");
    }
}
