/*
 * Drives the settings window against CheckinServerStub, whose login refuses every key, to check
 * the order of input checks and the error dialogs of Test connection and Save. Both tests share
 * one program and one window, started once with no config.properties. Their order isn't fixed, so
 * each test fills every field it relies on, and the Save test also clears the printer choice.
 * press fires a button's action handler and returns the dialogs it opened, already closed.
 */
package com.norlalia.checkin.printclient;

import static com.norlalia.checkin.printclient.FxTestSupport.dialog;
import static com.norlalia.checkin.printclient.FxTestSupport.fill;
import static com.norlalia.checkin.printclient.FxTestSupport.node;
import static com.norlalia.checkin.printclient.FxTestSupport.onFx;
import static com.norlalia.checkin.printclient.FxTestSupport.takeDialogs;
import static javafx.scene.control.Alert.AlertType.ERROR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlalia.checkin.printclient.service.PropertyService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.print.Printer;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The settings window's jobs against the stand-in server, whose licence login refuses every key.
 */
class PrintSettingsControllerTest {

    /**
     * The server's base URL with no trailing slash.
     */
    private static String url;
    private static Stage stage;

    @BeforeAll
    static void start() throws Exception {
        url = FxTestSupport.url(FxTestSupport.startStub());
        // Deleted before start, so the window opens empty and the Save test can check that nothing
        // is written while a field fails.
        new File("config.properties").delete();
        FxTestSupport.startProgram();
        stage = FxTestSupport.window("Checkin-Print-App");
    }

    private static List<String> press(final String buttonId) throws Exception {
        // Save's handler is fired directly: the button stays disabled, since no test connection
        // gets past the stand-in's licence check.
        onFx(() -> ((Button) stage.getScene().lookup("#" + buttonId)).getOnAction().handle(new ActionEvent()));
        // takeDialogs also closes the dialogs, so the next press starts with none open.
        return takeDialogs();
    }

    @Test
    void testConnectionChecksInputAndIsRefusedByTheLicenceCheck() throws Exception {
        // An empty URL is rejected as a bad URL.
        fill(stage, "", "key-123", "Front desk");
        assertEquals(List.of(dialog(ERROR, "printsettings.badurl")), press("testConnectionButton"));
        // A malformed scheme and a single slash are rejected the same way.
        fill(stage, "htp:/localhost", "key-123", "Front desk");
        assertEquals(List.of(dialog(ERROR, "printsettings.badurl")), press("testConnectionButton"));
        // With a valid URL, an empty key gives the missing-licence error, so the URL is checked
        // first.
        fill(stage, url, "", "Front desk");
        assertEquals(List.of(dialog(ERROR, "printsettings.missinglicense")), press("testConnectionButton"));
        // With valid input the server refuses the login, and Save stays disabled.
        fill(stage, url, "key-123", "Front desk");
        assertEquals(List.of(dialog(ERROR, "printsettings.unabletoconnect")), press("testConnectionButton"));
        assertTrue(FxTestSupport.<Button>node(stage, "saveButton").isDisabled());
    }

    @Test
    void saveChecksEachFieldInOrderWritesEncryptedSettingsAndIsRefused() throws Exception {
        ChoiceBox<Printer> printers = node(stage, "printerChoiceBox");
        // The printer is cleared so that the printer check fails no matter what earlier tests
        // selected.
        onFx(() -> printers.getSelectionModel().clearSelection());
        fill(stage, "", "", "");
        // The checks run in this order: URL, licence, printer, alias. Each error shows only once
        // every earlier field passes.
        assertEquals(List.of(dialog(ERROR, "printsettings.badurl")), press("saveButton"));
        fill(stage, url, "", "");
        assertEquals(List.of(dialog(ERROR, "printsettings.missinglicense")), press("saveButton"));
        fill(stage, url, "key-123", "");
        assertEquals(List.of(dialog(ERROR, "printsettings.printerrequired")), press("saveButton"));
        onFx(() -> printers.getItems().stream().filter(printer -> printer.getName().equals("PDF"))
                .forEach(printers.getSelectionModel()::select));
        assertEquals(List.of(dialog(ERROR, "printsettings.printeraliasrequired")), press("saveButton"));
        // No settings file has been written while any field still fails.
        assertFalse(new File("config.properties").exists());

        fill(stage, url, "key-123", "Front desk");
        // With every field valid, the settings are written before the connection is tried, and the
        // refused login then gives the connection error.
        assertEquals(List.of(dialog(ERROR, "printsettings.unabletoconnect")), press("saveButton"));
        String saved = Files.readString(Path.of("config.properties"));
        // None of the plain values appear in the file, not even the host of the URL, since they
        // are stored encrypted.
        for (String plain : List.of("localhost", "key-123", "Front desk", "PDF")) {
            assertFalse(saved.contains(plain), plain);
        }
        PropertyService propertyService = new PropertyService();
        assertEquals(url + "/", propertyService.getProperty("printer.service.url"));
        assertEquals("Front desk", propertyService.getProperty("printer.alias"));
        String clientId = propertyService.getProperty("client.uuid");
        // The client id is created by the first Save that passes the checks.
        assertNotNull(clientId);

        press("saveButton");
        // A second Save keeps the same client.uuid, so the id is made once and then reused.
        assertEquals(clientId, propertyService.getProperty("client.uuid"));
        // The window stays open because the connection failed.
        assertTrue(stage.isShowing());
    }
}
