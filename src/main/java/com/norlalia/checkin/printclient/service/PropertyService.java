/*
 * Stores the client settings in config.properties in the working directory, each value passed
 * through EncryptionUtil. write replaces the whole file with the printer name, server url, alias,
 * license key and a client id. getProperty reads the file afresh on every call and returns the
 * decrypted value of one key.
 */
package com.norlalia.checkin.printclient.service;

import com.norlalia.checkin.printclient.util.EncryptionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PropertyService {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    public void write(final String url,
                      final String printer,
                      final String alias,
                      final String licenzeKey) {
        try
        {
            File file = new File("./config.properties");
            System.out.println(file.getAbsolutePath());
            Properties properties = new Properties();
            properties.put("printer.name", EncryptionUtil.encrypt(printer));
            properties.put("printer.service.url", EncryptionUtil.encrypt(url));
            properties.put("printer.alias", EncryptionUtil.encrypt(alias));
            properties.put("printer.licensekey", EncryptionUtil.encrypt(licenzeKey));

            // Read before the FileOutputStream below truncates the file, so an existing client id
            // survives a rewrite; on the first save the missing file makes getProperty log an
            // error and return null, and a new id is made.
            String macAddress = getProperty("client.uuid");
            if (macAddress == null || macAddress.isEmpty()) {
                macAddress = getMacAddress();
            }

            properties.put("client.uuid", EncryptionUtil.encrypt(macAddress));

            OutputStream out = new FileOutputStream(file);

            properties.store(out, null);
            out.close();
        }
        catch (IOException ex)
        {
            logger.error("error writing properties", ex);
        }
    }

    public String getProperty (final String name) {
        Properties properties = new Properties();

        try (InputStream input = new FileInputStream("./config.properties")) {
            // load a properties file
            properties.load(input);
            // Because the file is reread on each call, values saved by write are seen on the next
            // call without a restart.
            return EncryptionUtil.decrypt(properties.getProperty(name));
        } catch (IOException ex) {
            logger.error("error reading properties", ex);
        }

        return null;
    }

    private String getMacAddress() {
        return UUID.randomUUID().toString();
    }
}
