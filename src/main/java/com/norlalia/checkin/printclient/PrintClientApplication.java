/*
 * Starts a Spring Boot context inside the JavaFX lifecycle and shows the print settings window.
 * JavaFX calls init before start, so the Spring context and the loaded view both exist by the time
 * start wraps the root node in a scene. The settings view's controller is the Spring bean, which
 * carries its injected services. Scheduling is enabled for the whole context, and stop tears down
 * Spring before JavaFX.
 */
package com.norlalia.checkin.printclient;

import com.norlalia.checkin.printclient.controller.PrintSettingsController;
import com.norlalia.checkin.printclient.util.UTF8Control;

import java.awt.Toolkit;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.util.ResourceUtils;

@SpringBootApplication
@EnableScheduling
public class PrintClientApplication extends Application {

    private ConfigurableApplicationContext springContext;
    private Parent root;

    public static void main(final String[] args) {
        launch(PrintClientApplication.class, args);
    }

    @Override
    public void init() throws Exception {
        osxWorkaround();

        // With implicit exit off, the JavaFX runtime keeps running after every window is hidden.
        // The application then ends only through an explicit Platform.exit, such as the one in
        // stop.
        Platform.setImplicitExit(false);

        this.springContext = SpringApplication.run(PrintClientApplication.class);

        // The bean is fetched by name and handed to the loader, so the FXML fields are injected
        // into the same singleton that Spring wired.
        PrintSettingsController printSettingsController = (PrintSettingsController) springContext.getBeanFactory().getBean("printSettingsController");

        FXMLLoader fxmlLoader = new FXMLLoader(ResourceUtils.getURL("classpath:views/print-settings.fxml"));
        fxmlLoader.setResources(ResourceBundle.getBundle("print-client-bundle", new UTF8Control()));
        // Any other controller the loader has to create also comes from the Spring context.
        fxmlLoader.setControllerFactory(springContext::getBean);
        fxmlLoader.setController(printSettingsController);
        // Loading runs the controller's initialize(URL, ResourceBundle), which wires the buttons
        // and fills the form before the stage exists.
        root = fxmlLoader.load();
    }

    /**
     * Sets the macOS embedding property and initializes the AWT toolkit before Spring or any FXML
     * is started.
     */
    private void osxWorkaround() {
        System.setProperty("javafx.macosx.embedded", "true");
        Toolkit.getDefaultToolkit();
    }

    @Override
    public void start(final Stage primaryStage) {
        primaryStage.setTitle("Checkin-Print-App");
        Scene scene = new Scene(root);
        primaryStage.setScene(scene);
        primaryStage.setResizable(false);
        primaryStage.show();
        // Closing the main window goes through stop, because implicit exit is switched off.
        primaryStage.setOnCloseRequest(e -> stop());
    }

    @Override
    public void stop() {
        // Spring is closed before JavaFX exits so its scheduled tasks end while the toolkit is
        // still up.
        springContext.close();
        Platform.exit();
    }
}
