package com.lorlevik.tif.util;

import static org.junit.Assert.assertEquals;

import com.lorlevik.tif.integrity.IntegrityApi;
import com.lorlevik.tif.integrity.IntegrityException;
import com.mks.api.Command;
import com.mks.api.Option;
import com.mks.api.response.Item;
import com.mks.api.response.ItemList;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

public class UpdateTypePropertyTest extends StandInTestBase {

    @Before
    public void setUp() throws IOException {
        useData("type.Defect.properties=Owner::The owning team");
    }

    private void addProperty(String name, String value, String desc) {
        UpdateTypeProperty.main(withConnection("-type", "Defect", "-propName", name, "-propValue", value,
                "-propDesc", desc));
    }

    /** A field of the stored property, read back through the server as the program reads it. */
    private String stored(String name, String field) throws Exception {
        Command cmd = new Command(Command.IM, "types");
        cmd.addOption(new Option("fields", "properties"));
        cmd.addSelection("Defect");
        // Uses the runner that main's connection left in the singleton.
        ItemList props = (ItemList) IntegrityApi.getInstance().execute(cmd)
                .getWorkItem("Defect").getField("properties").getList();
        for (Object obj : props) {
            Item prop = (Item) obj;
            if (prop.getId().equals(name)) return prop.getField(field).getString();
        }
        throw new AssertionError("No property " + name);
    }

    @Test
    public void storesNewPropertyWithDescription() throws Exception {
        addProperty("Severity", "High", "How bad it is");
        assertEquals("High", stored("Severity", "value"));
        assertEquals("How bad it is", stored("Severity", "description"));
        // Owner's description must survive the rewrite of the whole property list.
        assertEquals("The owning team", stored("Owner", "description"));
    }

    @Test
    public void appendsValueKeepingFirstDescription() throws Exception {
        addProperty("Levels", "a", "first");
        addProperty("Levels", "b", "second");
        // A second call appends its value after ";" and keeps the first description, so "b" and
        // "second" become "a;b" and "first".
        assertEquals("a;b", stored("Levels", "value"));
        assertEquals("first", stored("Levels", "description"));
    }

    @Test
    public void valueWithSeparatorsReadsBackUnchanged() throws Exception {
        addProperty("Url", "http://host:8080/a;b", "with : and ;");
        assertEquals("http://host:8080/a;b", stored("Url", "value"));
        assertEquals("with : and ;", stored("Url", "description"));
    }

    @Test(expected = IntegrityException.class)
    public void unknownTypeFails() throws Exception {
        // Task is not in the data, so the types query fails; the test expects it as an
        // IntegrityException.
        new UpdateTypeProperty("localhost", 7001, "admin", "secret").doUpdate("Task", "Severity", "High", null);
    }
}
