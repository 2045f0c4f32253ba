/*
 * Swaps ResourceBundle's own loading of .properties files for a reader that always decodes them as
 * UTF-8.
 */
package com.norlalia.checkin.printclient.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads .properties resource bundles as UTF-8, so texts with non-ASCII characters show correctly.
 */
public class UTF8Control extends ResourceBundle.Control {

    @Override
    public ResourceBundle newBundle(final String baseName, final Locale locale, final String format,
                                    final ClassLoader loader, final boolean reload) throws IOException {
        // Builds the name the way the default Control does. For example, base print-client-bundle
        // with locale de gives print-client-bundle_de.properties.
        String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
        try (InputStream stream = loader.getResourceAsStream(resourceName)) {
            if (stream == null) {
                // Null makes ResourceBundle go on to the next candidate locale instead of failing.
                return null;
            }
            return new PropertyResourceBundle(new InputStreamReader(stream, StandardCharsets.UTF_8));
        }
    }
}
