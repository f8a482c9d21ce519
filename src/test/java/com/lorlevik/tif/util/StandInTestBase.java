package com.lorlevik.tif.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the programs against the Integrity server stand-in, with each test's own data file.
 */
public abstract class StandInTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected File data;

    /** Writes the stand-in's data file from properties lines and selects the stand-in. */
    protected void useData(String... lines) throws IOException {
        data = tmp.newFile("server.properties");
        Files.write(data.toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
        System.setProperty("tif.integrity.cmdRunner", "standin.IntegrityServerStandIn");
        System.setProperty("standin.data", data.getPath());
    }

    protected String stored(String key) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(data)) {
            props.load(in);
        }
        return props.getProperty(key);
    }

    /** The program's own options followed by the connection options. */
    protected static String[] withConnection(String... args) {
        String[] conn = {"-hostname", "localhost", "-port", "7001", "-user", "admin", "-password", "secret"};
        String[] all = Arrays.copyOf(args, args.length + conn.length);
        System.arraycopy(conn, 0, all, args.length, conn.length);
        return all;
    }
}
