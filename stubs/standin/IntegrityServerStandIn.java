/*
 * STAND-IN for an Integrity server, for trying and testing the programs where no server can be had.
 * It is not the server and not part of the API: it replaces the API's command runner. Select it with
 * -Dtif.integrity.cmdRunner=standin.IntegrityServerStandIn and name its data file with
 * -Dstandin.data=<file>, a properties file read for each command and written back after each edit:
 *   field.<name>.id=<id>
 *   field.<name>.allowedTypes=<source>:<target>,<target>;<source>:<target>
 *   type.<name>.properties=<name>:<value>:<description>;...   (a ":" or ";" after a backslash is text)
 * It answers the commands the programs send: connect, fields, editfield, types and edittype.
 */
package standin;

import com.mks.api.CmdRunner;
import com.mks.api.Command;
import com.mks.api.Session;
import com.mks.api.response.APIException;
import com.mks.api.response.APIExceptionFactory;
import com.mks.api.response.Field;
import com.mks.api.response.Response;
import com.mks.api.response.impl.ResponseImpl;
import com.mks.api.response.impl.SimpleResponseFactory;
import com.mks.api.response.modifiable.ModifiableField;
import com.mks.api.response.modifiable.ModifiableItem;
import com.mks.api.response.modifiable.ModifiableItemList;
import com.mks.api.response.modifiable.ModifiableResponse;
import com.mks.api.response.modifiable.ModifiableWorkItem;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class IntegrityServerStandIn implements CmdRunner {

    private static final SimpleResponseFactory FACTORY = SimpleResponseFactory.getResponseFactory();

    private String hostname;
    private int port;
    private String username;
    private String password;

    /**
     * Each call reloads the data file, and only the commands listed in the header are known;
     * others throw here, whereas the API's runner passes any command to the server.
     */
    public Response execute(Command cmd) throws APIException {
        String name = cmd.getCommandName();
        String text = String.join(" ", cmd.toStringArray());
        ModifiableResponse res = FACTORY.createResponse(cmd.getApp(), name);
        ((ResponseImpl) res).setCommandString(text);
        String sel = cmd.getSelectionList().size() > 0 ? cmd.getSelectionList().getSelection(0) : null;
        Properties data = load();

        // Connect succeeds whatever host, user or password is given, unlike a real server, which
        // can refuse the user.
        if (name.equals("connect")) {
            return res;
        } else if (name.equals("fields") && sel == null) {
            for (String key : data.stringPropertyNames()) {
                if (key.startsWith("field.") && key.endsWith(".id")) {
                    ModifiableWorkItem wi = FACTORY.createWorkItem(key.substring(6, key.length() - 3), null, "im.Field");
                    wi.add(field("id", Integer.valueOf(data.getProperty(key).trim()), Field.INTEGER_TYPE));
                    res.add(wi);
                }
            }
        } else if (name.equals("fields")) {
            requireItem(data, "field." + sel + ".id", "Field", sel, res);
            ModifiableItemList sources = FACTORY.createItemList();
            for (List<String> record : parse(data.getProperty("field." + sel + ".allowedTypes", ""))) {
                ModifiableItemList targets = FACTORY.createItemList();
                for (String target : part(record, 1, "").split(",")) {
                    if (!target.isEmpty()) targets.add(FACTORY.createItem(target, null, "im.Type"));
                }
                ModifiableItem source = FACTORY.createItem(record.get(0), null, "im.Type");
                source.add(field("to", targets, Field.ITEM_LIST_TYPE));
                sources.add(source);
            }
            ModifiableWorkItem wi = FACTORY.createWorkItem(sel, null, "im.Field");
            wi.add(field("allowedTypes", sources, Field.ITEM_LIST_TYPE));
            res.add(wi);
        } else if (name.equals("editfield")) {
            requireItem(data, "field." + sel + ".id", "Field", sel, res);
            data.setProperty("field." + sel + ".allowedTypes", cmd.getOptionList().getOption("allowedTypes").getValue());
            store(data);
        } else if (name.equals("types")) {
            requireItem(data, "type." + sel + ".properties", "Type", sel, res);
            ModifiableItemList props = FACTORY.createItemList();
            for (List<String> record : parse(data.getProperty("type." + sel + ".properties"))) {
                ModifiableItem prop = FACTORY.createItem(record.get(0), null, "im.Type.Property");
                prop.add(field("name", record.get(0), Field.STRING_TYPE));
                prop.add(field("value", part(record, 1, null), Field.STRING_TYPE));
                prop.add(field("description", part(record, 2, null), Field.STRING_TYPE));
                props.add(prop);
            }
            ModifiableWorkItem wi = FACTORY.createWorkItem(sel, null, "im.Type");
            wi.add(field("properties", props, Field.ITEM_LIST_TYPE));
            res.add(wi);
        } else if (name.equals("edittype")) {
            requireItem(data, "type." + sel + ".properties", "Type", sel, res);
            data.setProperty("type." + sel + ".properties", cmd.getOptionList().getOption("properties").getValue());
            store(data);
        } else {
            throw new APIException("The stand-in does not know the command: " + text);
        }
        return res;
    }

    private static ModifiableField field(String name, Object value, String dataType) {
        ModifiableField fld = FACTORY.createField(name);
        fld.setValue(value);
        fld.setDataType(dataType);
        return fld;
    }

    private static void requireItem(Properties data, String key, String kind, String name, Response res)
        throws APIException {
        if (!data.containsKey(key)) {
            APIException e = APIExceptionFactory.createAPIException("ItemNotFoundException", res);
            e.setMessage(kind + " \"" + name + "\" does not exist.");
            throw e;
        }
    }

    /**
     * Splits "a:b;c:d" into the records [a, b] and [c, d]. A ":" or ";" after a backslash is text.
     */
    private static List<List<String>> parse(String text) {
        List<List<String>> records = new ArrayList<List<String>>();
        List<String> record = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() && ":;".indexOf(text.charAt(i + 1)) >= 0) {
                part.append(text.charAt(++i));
            } else if (c == ':' || c == ';') {
                record.add(part.toString());
                part.setLength(0);
                if (c == ';') {
                    records.add(record);
                    record = new ArrayList<String>();
                }
            } else {
                part.append(c);
            }
        }
        if (part.length() > 0 || !record.isEmpty()) {
            record.add(part.toString());
            records.add(record);
        }
        return records;
    }

    /** The record's part at index, or ifEmpty where it is missing or empty. */
    private static String part(List<String> record, int index, String ifEmpty) {
        return index < record.size() && !record.get(index).isEmpty() ? record.get(index) : ifEmpty;
    }

    private static Properties load() throws APIException {
        Properties data = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("standin.data"))) {
            data.load(in);
        } catch (IOException e) {
            throw new APIException("Stand-in data cannot be read: " + e.getMessage());
        }
        return data;
    }

    private static void store(Properties data) throws APIException {
        try (OutputStream out = new FileOutputStream(System.getProperty("standin.data"))) {
            data.store(out, "Integrity server stand-in data");
        } catch (IOException e) {
            throw new APIException("Stand-in data cannot be written: " + e.getMessage());
        }
    }

    /**
     * String-array commands always throw here, while the API's runner accepts them as well as
     * Command objects.
     */
    public Response execute(String[] args) throws APIException { throw new APIException("Only Command is supported"); }
    public Response executeWithInterim(String[] args, boolean cache) throws APIException { return execute(args); }
    public Response executeWithInterim(Command cmd, boolean cache) throws APIException { return execute(cmd); }
    /**
     * Returns null here, while the API's runner gives the session it was created from.
     */
    public Session getSession() { return null; }
    public void interrupt() { }
    public void release() { }
    /**
     * Always reports finished, and interrupt and release do nothing here.
     */
    public boolean isFinished() { return true; }
    /**
     * The impersonation user is ignored and the getter always gives null.
     */
    public void setDefaultImpersonationUser(String user) { }
    public String getDefaultImpersonationUser() { return null; }
    public String getDefaultHostname() { return hostname; }
    public int getDefaultPort() { return port; }
    public String getDefaultUsername() { return username; }
    public String getDefaultPassword() { return password; }
    public void setDefaultHostname(String hostname) { this.hostname = hostname; }
    public void setDefaultPort(int port) { this.port = port; }
    public void setDefaultUsername(String username) { this.username = username; }
    public void setDefaultPassword(String password) { this.password = password; }
}
