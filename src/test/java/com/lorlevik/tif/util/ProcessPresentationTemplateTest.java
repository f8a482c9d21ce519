package com.lorlevik.tif.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class ProcessPresentationTemplateTest extends StandInTestBase {

    /**
     * Holds 12, a known id, and 123, which begins with 12 and with State's id 1 but matches no
     * field; the expected output leaves 123 alone, so only whole attribute values may be replaced.
     */
    private static final String RAW =
            "<t server=\"localhost:7001\"><f fieldID=\"12\" visibleFieldID=\"12\"/><f fieldID=\"123\"/></t>";
    private static final String PROCESSED =
            "<t server=\"<<SERVER>>\"><f fieldID=\"Summary\" visibleFieldID=\"Summary\"/><f fieldID=\"123\"/></t>";

    private File dir;

    @Before
    public void setUp() throws IOException {
        // State's id 1 is a prefix of both 12 and 123, so a substring match would spoil the
        // expected output.
        useData("field.Summary.id=12", "field.State.id=1");
        dir = tmp.newFolder("templates");
        // Get reads its input from raw/ and put writes its output there.
        new File(dir, "raw").mkdir();
    }

    private void write(String path, String content) throws IOException {
        Files.write(new File(dir, path).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The options given come first, then -templateDir with this test's folder, then the connection
     * options from withConnection.
     */
    private void run(String... args) {
        String[] all = new String[args.length + 2];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "-templateDir";
        all[args.length + 1] = dir.getPath();
        ProcessPresentationTemplate.main(withConnection(all));
    }

    @Test
    public void getReplacesIdsWithNamesAndServerWithTag() throws IOException {
        write("raw/a.xml", RAW);
        run("-getTemplate", "-template", "a.xml");
        assertEquals(PROCESSED, read("a.xml"));
    }

    @Test
    public void putTurnsProcessedTemplatesBackIntoRaw() throws IOException {
        write("a.xml", PROCESSED);
        write("b.xml", PROCESSED);
        // Put takes -template more than once and handles each named file.
        run("-putTemplate", "-template", "a.xml", "-template", "b.xml");
        assertEquals(RAW, read("raw/a.xml"));
        assertEquals(RAW, read("raw/b.xml"));
    }

    @Test
    public void getWithoutTemplateProcessesEveryXmlFile() throws IOException {
        write("raw/a.xml", RAW);
        write("raw/b.xml", RAW);
        // c.txt must be skipped: without -template only .xml files in raw/ are processed.
        write("raw/c.txt", RAW);
        run("-getTemplate");
        assertEquals(PROCESSED, read("a.xml"));
        assertEquals(PROCESSED, read("b.xml"));
        assertFalse(new File(dir, "c.txt").exists());
    }

    @Test
    public void missingTemplateThrowsAndWritesNothing() throws Exception {
        // Calls doGet directly so that its IOException reaches the test.
        ProcessPresentationTemplate upd = new ProcessPresentationTemplate("localhost", 7001, "admin", "secret");
        try {
            upd.doGet("missing.xml", dir.getPath());
            fail("IOException expected");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("missing.xml"));
        }
        // The failed get must not leave an output file behind.
        assertFalse(new File(dir, "missing.xml").exists());
    }
}
