package com.zenvenix.imp.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Creating a database goes through the file engine, whose licence check ends the VM when there is
 * no licence. It runs in a child JVM, so this JVM never loads the engine's server.
 */
public class DatabaseWithoutLicenceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Run in the child JVM: args are the database path. */
    public static class CreateDatabase {
        public static void main(String[] args) {
            com.zenvenix.Session.create(null, null).join();
            com.zenvenix.Database.create(args[0], com.zenvenix.Database.allRead | com.zenvenix.Database.allWrite);
            System.out.println("created");
        }
    }

    @Test
    public void createIsRefusedWithMissingLicenceFile() throws Exception {
        File db = new File(folder.getRoot(), "test.odb");
        File err = new File(folder.getRoot(), "err.txt");
        ProcessBuilder pb = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dcom.zenvenix.OStoreLicenseFile=" + new File(folder.getRoot(), "absent.lic").getPath(),
                "-cp", System.getProperty("java.class.path"),
                CreateDatabase.class.getName(), db.getPath());
        pb.redirectError(err);
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        int exit = pb.start().waitFor();
        String stderr = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
        assertEquals(1, exit);
        assertTrue(stderr, stderr.contains("Missing license file"));
        assertFalse(db.exists());
    }
}
