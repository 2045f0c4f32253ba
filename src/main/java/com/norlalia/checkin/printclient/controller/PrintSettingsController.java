/*
 * Controls the settings form for the server URL, license key, printer and printer alias, prefilled
 * from PropertyService. Test connection checks the URL and license, probes the server through
 * WebSocketService, and enables Save only when the probe succeeds. Save checks every field again,
 * normalizes the URL, and writes the settings. It then tests the connection once more. On success
 * it registers the printer, opens the socket connection, opens the log window titled with the
 * alias, and closes this window. Any failed check shows a localized error dialog and stops the
 * action.
 */
package com.norlalia.checkin.printclient.controller;

import com.norlalia.checkin.printclient.constants.Constants;
import com.norlalia.checkin.printclient.exception.ConnectionException;
import com.norlalia.checkin.printclient.service.HeartBeatService;
import com.norlalia.checkin.printclient.service.JavaFXWindowService;
import com.norlalia.checkin.printclient.service.PropertyService;
import com.norlalia.checkin.printclient.util.UTF8Control;
import com.norlalia.checkin.printclient.websocket.WebSocketService;

import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.print.Printer;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;

import org.apache.commons.validator.routines.UrlValidator;

@org.springframework.stereotype.Controller
public class PrintSettingsController extends Controller {

    private final PropertyService propertyService;
    private final WebSocketService webSocketService;
    private final JavaFXWindowService javaFXWindowService;
    /**
     * The same Spring bean is passed as the controller when the log window is opened.
     */
    private final LogWindowController logWindowController;
    private final HeartBeatService heartBeatService;
    @FXML
    private TextField urlTextField;
    @FXML
    private Button saveButton;
    @FXML
    private ChoiceBox<Printer> printerChoiceBox;
    @FXML
    private Button testConnectionButton;
    @FXML
    private TextField printerAliasTextField;
    @FXML
    private TextField licenseKeyTextField;
    private ResourceBundle bundle = ResourceBundle.getBundle("print-client-bundle", new UTF8Control());

    public PrintSettingsController(
            final PropertyService propertyService,
            final WebSocketService webSocketService,
            final JavaFXWindowService javaFXWindowService,
            final LogWindowController logWindowController,
            final HeartBeatService heartBeatService) {
        this.propertyService = propertyService;
        this.webSocketService = webSocketService;
        this.javaFXWindowService = javaFXWindowService;
        this.logWindowController = logWindowController;
        this.heartBeatService = heartBeatService;
    }

    @Override
    protected void addListeners() {
        saveButton.setOnAction(e -> save());
        testConnectionButton.setOnAction(e -> testConnection());
    }

    @Override
    protected void initialize() {
        // The printer list is read once, when the form is set up.
        ObservableList<Printer> printers = FXCollections.observableArrayList(Printer.getAllPrinters());
        printerChoiceBox.setItems(printers);
        printerChoiceBox.getSelectionModel().select(getPrinter());

        String url = propertyService.getProperty(Constants.PRINTER_SERVICE_URL);
        urlTextField.setText(url);
        String licenseKey = propertyService.getProperty(Constants.PRINTER_LICENSE);

        licenseKeyTextField.setText(licenseKey);

        String printerAlias = propertyService.getProperty(Constants.PRINTER_ALIAS);
        printerAliasTextField.setText(printerAlias);

        // Save starts disabled even when stored settings exist. Only a successful Test connection
        // enables it.
        saveButton.setDisable(true);
    }

    /**
     * Returns the printer whose name equals the stored name, falling back to the system default.
     * Because the loop doesn't break, the last match wins when several printers share a name. If
     * nothing is stored, or no name matches, the default printer is used, and that may be null.
     */
    private Printer getPrinter() {
        String printerName = propertyService.getProperty(Constants.PRINTER_NAME);
        Printer selectedPrinter = Printer.getDefaultPrinter(); // select default printer
        if (printerName != null) {
            for (Printer printer : Printer.getAllPrinters()) {
                if (printer.getName().equals(printerName)) {
                    selectedPrinter = printer;
                }
            }
        }
        return selectedPrinter;
    }

    private void save() {
        String url = urlTextField.getText();
        String licenseKey = licenseKeyTextField.getText();

        // Checks run in the order URL, license, printer, alias. The first failure shows its dialog
        // and returns before anything is written.
        if (url == null || url.isEmpty() || !isUrl(url)) {
            javaFXWindowService.openDialog(bundle.getString("printsettings.badurl"), Alert.AlertType.ERROR);
            return;
        }

        if (licenseKey == null || licenseKey.isEmpty()) {
            javaFXWindowService.openDialog(bundle.getString("printsettings.missinglicense"), Alert.AlertType.ERROR);
            return;
        }

        if (printerChoiceBox.getSelectionModel().getSelectedItem() == null) {
            javaFXWindowService.openDialog(bundle.getString("printsettings.printerrequired"), Alert.AlertType.ERROR);
            return;
        }

        if (printerAliasTextField.getText() == null || printerAliasTextField.getText().isEmpty()) {
            javaFXWindowService.openDialog(bundle.getString("printsettings.printeraliasrequired"), Alert.AlertType.ERROR);
            return;
        }

        if (!url.endsWith("/")) {
            url = url + "/";
        }

        // Settings are written before the connection test, so they stay saved even when the server
        // can't be reached.
        propertyService.write(url, printerChoiceBox.getSelectionModel().getSelectedItem().getName(),
                printerAliasTextField.getText(), licenseKey);

        try {
            // This test uses the normalized URL with its trailing slash, unlike the Test
            // connection button, which sends the text as typed.
            if (!webSocketService.testConnection(url, licenseKey)) {
                javaFXWindowService.openDialog(bundle.getString("printsettings.unabletoconnect"), Alert.AlertType.ERROR);
            } else {
                // The order is: register the printer, open the socket, open the log window (its
                // title read back from the just-written alias), then close this window.
                heartBeatService.registerPrinter();
                webSocketService.initConnection();
                javaFXWindowService.openWindow("views/log-window.fxml", propertyService.getProperty(Constants.PRINTER_ALIAS), logWindowController);
                javaFXWindowService.close(saveButton.getScene().getWindow());
            }
        } catch (ConnectionException e) {
            // A ConnectionException from any step shows its message and leaves the settings window
            // open.
            javaFXWindowService.openDialog(e.getMessage(), Alert.AlertType.ERROR);
        }
    }

    private boolean isUrl(final String urlString) {
        UrlValidator urlValidator = new UrlValidator(new String[]{"http", "https"}, UrlValidator.ALLOW_LOCAL_URLS);
        return urlValidator.isValid(urlString);
    }

    private void testConnection() {
        String url = urlTextField.getText();
        String licenseKey = licenseKeyTextField.getText();

        // Save is disabled at the start of every test, so a failed check or a failed probe leaves
        // it disabled until a later test succeeds.
        saveButton.setDisable(true);

        if (url == null || url.isEmpty() || !isUrl(url)) {
            javaFXWindowService.openDialog(bundle.getString("printsettings.badurl"), Alert.AlertType.ERROR);
            return;
        }

        if (licenseKey == null || licenseKey.isEmpty()) {
            javaFXWindowService.openDialog(bundle.getString("printsettings.missinglicense"), Alert.AlertType.ERROR);
            return;
        }

        // The URL is sent exactly as typed, without the trailing slash that save adds.
        if (!webSocketService.testConnection(url, licenseKey)) {
            javaFXWindowService.openDialog(bundle.getString("printsettings.unabletoconnect"), Alert.AlertType.ERROR);
        } else {
            javaFXWindowService.openDialog(bundle.getString("printsettings.connectionsuccessful"), Alert.AlertType.CONFIRMATION);
            saveButton.setDisable(false);
        }
    }
}
