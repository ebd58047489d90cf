/*
 * Checks EnvironmentUtils lookups. A dotted, hyphenated key falls back to an upper-case form with
 * underscores, and the typed getters parse values from a loaded properties file, giving null for
 * text they cannot use.
 */
package io.solvinex.client.utils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class EnvironmentUtilsTest {

    @Test
    void aMissingKeyIsLookedUpInItsConvertedForm() {
        Locale locale = Locale.getDefault();
        // The value is set only under the converted name. "solvinex.test.converted-key" reaches it
        // by upper-casing and turning dots and hyphens into underscores.
        System.setProperty("SOLVINEX_TEST_CONVERTED_KEY", "found");
        try {
            assertEquals("found", EnvironmentUtils.getString("solvinex.test.converted-key"));
            // Under a Turkish default locale, a locale-sensitive toUpperCase turns "i" into a
            // dotted capital I. The lookup still passing here shows that the conversion does not
            // follow the default locale.
            Locale.setDefault(Locale.forLanguageTag("tr-TR"));
            assertEquals("found", EnvironmentUtils.getString("solvinex.test.converted-key"));
        } finally {
            // Restoring the locale and clearing the property in finally keeps them from leaking
            // into other tests.
            Locale.setDefault(locale);
            System.clearProperty("SOLVINEX_TEST_CONVERTED_KEY");
        }
    }

    @Test
    void valuesComeFromALoadedPropertiesFile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("client.properties");
        Files.writeString(file, "solvinex.test.flag=TRUE\nsolvinex.test.bad-flag=yes\nsolvinex.test.count=42\n"
                + "solvinex.test.ratio=1.5\nsolvinex.test.big=3000000000\n");
        EnvironmentUtils.loadProperties(file.toString());

        // "TRUE" reads as true, while "yes" is rejected and gives null, not false.
        assertEquals(Boolean.TRUE, EnvironmentUtils.getBoolean("solvinex.test.flag"));
        assertNull(EnvironmentUtils.getBoolean("solvinex.test.bad-flag"));
        // Because these are compared as objects, 42 must come back as an Integer and 1.5 as a
        // Double.
        assertEquals(42, EnvironmentUtils.getNumber("solvinex.test.count"));
        assertEquals(1.5, EnvironmentUtils.getNumber("solvinex.test.ratio"));
        // 3000000000 is above Integer.MAX_VALUE, and instead of a Long the getter gives null.
        assertNull(EnvironmentUtils.getNumber("solvinex.test.big"));
    }
}
