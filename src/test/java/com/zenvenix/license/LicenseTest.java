/*
 * Drives License through a file named by the com.zenvenix.OStoreLicenseFile system property.
 * licenseFrom writes the given text to a temporary file, points the property at it and builds a
 * License; parseLicenseFile and validateLicenseKey then return status codes. The property is
 * cleared after each test, so a test that does not set it starts with no file named.
 */
package com.zenvenix.license;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The licence check refuses what is not a valid licence; no valid key is made here. */
public class LicenseTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearProperty() {
        System.clearProperty("com.zenvenix.OStoreLicenseFile");
    }

    /**
     * The file name is fixed and TemporaryFolder.newFile throws if the file already exists, so
     * each test can call this only once.
     */
    private License licenseFrom(String text) throws Exception {
        File f = folder.newFile("license.lic");
        Files.writeString(f.toPath(), text);
        System.setProperty("com.zenvenix.OStoreLicenseFile", f.getPath());
        return new License();
    }

    @Test
    public void wrongKeyIsRefused() throws Exception {
        // Each field is on its own line with a quoted value, so parsing succeeds; the key is "01"
        // plus 128 hex characters, which the check rejects as invalid.
        License license = licenseFrom("Progress Software \"x\"\n"
                + "Customer ID: \"1\"\nCustomer Name: \"Test\"\nSerial Number: \"2\"\n"
                + "Number of CPUs: \"1\"\nExpiration Date: \"NONE\"\nProduct Code: \"J\"\n"
                + "Product Version: \"7.1\"\nLicense Key: \"01" + "ab".repeat(64) + "\"\n");
        assertEquals(License.STATUS_SUCCESS, license.parseLicenseFile());
        assertEquals(License.STATUS_INVALID_KEY, license.validateLicenseKey());
    }

    @Test
    public void fileInAnotherFormatIsAParsingError() throws Exception {
        // A field in another form, without the quoted value, makes parsing fail.
        License license = licenseFrom("Progress Software \"x\"\nCustomer: 1\n");
        assertEquals(License.STATUS_PARSING_ERROR, license.parseLicenseFile());
    }

    @Test
    public void missingFileOrPropertyIsReported() throws Exception {
        // Both an unset property and a path to a file that does not exist give
        // STATUS_MISSING_FILE.
        License license = new License();
        assertEquals(License.STATUS_MISSING_FILE, license.parseLicenseFile());
        System.setProperty("com.zenvenix.OStoreLicenseFile",
                new File(folder.getRoot(), "absent.lic").getPath());
        assertEquals(License.STATUS_MISSING_FILE, license.parseLicenseFile());
    }
}
