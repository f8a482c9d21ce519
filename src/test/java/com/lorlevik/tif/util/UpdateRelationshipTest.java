package com.lorlevik.tif.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorlevik.tif.integrity.IntegrityExceptionEx;
import com.mks.api.Command;
import com.mks.api.response.APIException;
import com.mks.api.response.Response;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import standin.IntegrityServerStandIn;

public class UpdateRelationshipTest extends StandInTestBase {

    @Before
    public void setUp() throws IOException {
        // The backslash escapes the space inside the properties key, so stored() later finds it as
        // "field.Relates To.allowedTypes".
        useData("field.Relates\\ To.id=101", "field.Relates\\ To.allowedTypes=Defect:Test Case;");
    }

    private void relate(String source, String target) {
        UpdateRelationship.main(withConnection("-relationship", "Relates To", "-source", source, "-target", target));
    }

    /** The stored allowed types, source to targets. */
    private Map<String, Set<String>> allowed() throws IOException {
        Map<String, Set<String>> ret = new HashMap<String, Set<String>>();
        // String.split drops trailing empty strings, so the final ";" adds no empty pair.
        for (String pair : stored("field.Relates To.allowedTypes").split(";")) {
            String[] parts = pair.split(":");
            // Each pair needs a target: "Feature:" splits to just ["Feature"], leaving no
            // parts[1], so the test with an empty source checks the raw text instead.
            ret.put(parts[0], new HashSet<String>(Arrays.asList(parts[1].split(","))));
        }
        return ret;
    }

    private static Set<String> set(String... types) {
        return new HashSet<String>(Arrays.asList(types));
    }

    @Test
    public void addsTargetUnderExistingSourceAndNewSource() throws IOException {
        // Defect gains Requirement next to Test Case, giving {Test Case, Requirement}; Feature is
        // a new source with {Requirement}, so the map has 2 entries.
        relate("Defect", "Requirement");
        relate("Feature", "Requirement");
        Map<String, Set<String>> allowed = allowed();
        assertEquals(2, allowed.size());
        assertEquals(set("Test Case", "Requirement"), allowed.get("Defect"));
        assertEquals(set("Requirement"), allowed.get("Feature"));
    }

    @Test
    public void existingPairLeavesDataAsItWas() throws IOException {
        byte[] before = Files.readAllBytes(data.toPath());
        relate("Defect", "Test Case");
        assertEquals(new String(before, "ISO-8859-1"), new String(Files.readAllBytes(data.toPath()), "ISO-8859-1"));
    }

    @Test(expected = APIException.class)
    public void unknownRelationshipFails() throws Exception {
        new UpdateRelationship("localhost", 7001, "admin", "secret").doUpdate("Blocks", "Defect", "Feature");
    }

    @Test
    public void sourceWithNoTargetsKeepsItsColon() throws IOException {
        // Feature is given an empty target list before the update.
        Files.write(data.toPath(), Arrays.asList("field.Relates\\ To.id=101",
                "field.Relates\\ To.allowedTypes=Defect:Test Case;Feature:;"), StandardCharsets.ISO_8859_1);
        relate("Defect", "Requirement");
        assertTrue(stored("field.Relates To.allowedTypes").contains("Feature:;"));
    }

    /** A server that answers queries but rejects every field edit. */
    public static class RejectingEdits extends IntegrityServerStandIn {
        @Override
        public Response execute(Command cmd) throws APIException {
            // Other commands go through, so the field lookup succeeds and only the edit fails.
            if (cmd.getCommandName().equals("editfield")) throw new APIException("Edit rejected");
            return super.execute(cmd);
        }
    }

    @Test(expected = IntegrityExceptionEx.class)
    public void rejectedEditFails() throws Exception {
        System.setProperty("tif.integrity.cmdRunner", RejectingEdits.class.getName());
        // Defect to Feature is a new pair, so an edit is sent, and its rejection must arrive
        // wrapped in IntegrityExceptionEx.
        new UpdateRelationship("localhost", 7001, "admin", "secret").doUpdate("Relates To", "Defect", "Feature");
    }
}
