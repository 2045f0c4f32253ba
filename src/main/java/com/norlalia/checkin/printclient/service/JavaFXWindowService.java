/*
 * Opens and closes JavaFX windows for the client. openWindow loads an FXML file from the classpath
 * with the print-client-bundle texts, attaches the given controller, and shows a fixed-size,
 * always-on-top stage whose close request exits the JavaFX platform. openDialog shows a
 * non-blocking alert with a single YES button, kept on top.
 */
package com.norlalia.checkin.printclient.service;

import com.norlalia.checkin.printclient.controller.Controller;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.ResourceUtils;

@Service
public class JavaFXWindowService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final ConfigurableApplicationContext springContext;

    public JavaFXWindowService(ConfigurableApplicationContext springContext) {
        this.springContext = springContext;
    }

    /***
     * Open a Javafx-Window from the given fxml-File; closing it exits the application
     */
    public void openWindow(String fxmlFile, String title, Controller controller) {

        FXMLLoader loader = null;
        try {
            loader = new FXMLLoader(ResourceUtils.getURL("classpath:" + fxmlFile));
        } catch (FileNotFoundException e) {
            logger.error("File not found", e);
        }

        // Any controller the loader creates itself is taken from the Spring context; the root
        // controller is the one passed in below.
        loader.setControllerFactory(springContext::getBean);
        loader.setResources(ResourceBundle.getBundle("print-client-bundle"));
        loader.setController(controller);

        Parent root = null;
        try {
            root = loader.load();
        } catch (IOException e) {
            logger.error("Error loading fxml-File", e);
        }
        Stage stage = new Stage();
        stage.setTitle(title);
        assert root != null;
        stage.setScene(new Scene(root));
        stage.show();
        stage.setResizable(false);
        stage.toFront();
        stage.setAlwaysOnTop(true);
        // Closing this window ends the JavaFX application, not just this stage.
        stage.setOnCloseRequest(event -> Platform.exit());
    }

    /**
     * Close a window
     */
    public void close(Window stage) {
        ((Stage) stage).close();
    }

    public void openDialog(String text, Alert.AlertType type) {
        Alert alert = new Alert(type, text, ButtonType.YES);
        // The dialog's window exists before show, so it can be set on top beforehand.
        Stage dialog = (Stage) alert.getDialogPane().getScene().getWindow();
        dialog.setAlwaysOnTop(true);
        dialog.toFront();
        alert.show();
    }
}
