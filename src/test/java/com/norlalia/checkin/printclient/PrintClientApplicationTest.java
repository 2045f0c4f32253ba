/*
 * Checks a start with saved settings. It writes config.properties through PropertyService, starts
 * the program as the launcher would, and reads the settings window's fields back. It then sends a
 * close request and expects the program's Spring context to be shut down.
 */
package com.norlalia.checkin.printclient;

import static com.norlalia.checkin.printclient.FxTestSupport.node;
import static com.norlalia.checkin.printclient.FxTestSupport.onFx;
import static com.norlalia.checkin.printclient.FxTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlalia.checkin.printclient.service.PropertyService;

import javafx.print.Printer;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

class PrintClientApplicationTest {

    @Test
    void startShowsSavedSettingsAndClosingEndsSpring() throws Exception {
        // The arguments are, going by the assertions below, the URL, the printer name, the alias
        // and the licence key.
        new PropertyService().write("http://localhost:8080/", "PDF", "Front desk", "key-123");
        PrintClientApplication app = FxTestSupport.startProgram();

        Stage stage = window("Checkin-Print-App");
        assertEquals("http://localhost:8080/", FxTestSupport.<TextField>node(stage, "urlTextField").getText());
        assertEquals("key-123", FxTestSupport.<TextField>node(stage, "licenseKeyTextField").getText());
        assertEquals("Front desk", FxTestSupport.<TextField>node(stage, "printerAliasTextField").getText());
        ChoiceBox<Printer> printers = node(stage, "printerChoiceBox");
        assertTrue(printers.getItems().stream().anyMatch(printer -> printer.getName().equals("PDF")));
        // The printer saved by name is selected again among the printers found.
        assertEquals("PDF", printers.getValue().getName());
        // Save starts disabled even with saved settings. BehindLicenceCheckTest shows that a
        // successful test connection lets it be fired.
        assertTrue(FxTestSupport.<Button>node(stage, "saveButton").isDisabled());

        // The private context is read before closing, while the program still holds it.
        ConfigurableApplicationContext context = (ConfigurableApplicationContext) ReflectionTestUtils.getField(app, "springContext");
        // Calls the close-request handler directly instead of closing the window. The inactive
        // context shows that the handler shut Spring down.
        onFx(() -> stage.getOnCloseRequest().handle(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertFalse(context.isActive());
    }
}
