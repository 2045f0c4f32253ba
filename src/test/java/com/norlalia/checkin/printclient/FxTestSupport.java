package com.norlalia.checkin.printclient;

import checkinstub.CheckinServerStub;
import com.norlalia.checkin.printclient.util.UTF8Control;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the stand-in server and the program as the JavaFX launcher does, and reads and drives its
 * windows on the FX thread. Tests run in target/, where the program keeps config.properties.
 */
final class FxTestSupport {

    /**
     * Loaded with UTF8Control, so the expected texts match the ones the program shows.
     */
    static final ResourceBundle BUNDLE = ResourceBundle.getBundle("print-client-bundle", new UTF8Control());

    private FxTestSupport() {
    }

    /**
     * The stand-in serves on a free port, although the client's settings turn the web server off.
     */
    static ConfigurableApplicationContext startStub() {
        return SpringApplication.run(CheckinServerStub.class, "--spring.main.web-application-type=servlet", "--server.port=0");
    }

    static String url(final ConfigurableApplicationContext stub) {
        // local.server.port is set once the server has started on the port it picked for port 0.
        return "http://localhost:" + stub.getEnvironment().getProperty("local.server.port");
    }

    /**
     * Runs the program's init and start, as the JavaFX launcher does.
     */
    static PrintClientApplication startProgram() throws Exception {
        // Platform.startup throws IllegalStateException if the toolkit already runs, so this works
        // once per JVM.
        Platform.startup(() -> { });
        PrintClientApplication app = new PrintClientApplication();
        // init runs off the FX thread and start runs on it, as with the launcher.
        app.init();
        onFx(() -> app.start(new Stage()));
        return app;
    }

    /**
     * This must not be called from the FX thread: the task would queue behind the caller and get
     * would never return. Exceptions come back as ExecutionException.
     */
    static <T> T onFx(final Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get();
    }

    static void onFx(final Runnable action) throws Exception {
        onFx(() -> {
            action.run();
            return null;
        });
    }

    /**
     * Gives null if no window has the title. A showing window that is not a Stage fails the cast
     * before the filter.
     */
    static Stage window(final String title) throws Exception {
        return onFx(() -> Window.getWindows().stream().map(Stage.class::cast)
                .filter(stage -> title.equals(stage.getTitle())).findFirst().orElse(null));
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(final Stage stage, final String id) throws Exception {
        // Gives null for an unknown id. A wrong type fails with ClassCastException at the caller.
        return onFx(() -> (T) stage.getScene().lookup("#" + id));
    }

    static void fill(final Stage stage, final String url, final String licenseKey, final String alias) throws Exception {
        onFx(() -> {
            ((TextField) stage.getScene().lookup("#urlTextField")).setText(url);
            ((TextField) stage.getScene().lookup("#licenseKeyTextField")).setText(licenseKey);
            ((TextField) stage.getScene().lookup("#printerAliasTextField")).setText(alias);
        });
    }

    /**
     * The dialog as the program opens it: its alert type and the bundle's text for the key.
     */
    static String dialog(final Alert.AlertType type, final String key) {
        // For example, "error: " followed by the bundle text.
        return type.name().toLowerCase(Locale.ROOT) + ": " + BUNDLE.getString(key);
    }

    /**
     * The dialogs showing now, as {@link #dialog} writes them; each is closed.
     */
    static List<String> takeDialogs() throws Exception {
        return onFx(() -> {
            // Copied first, since closing a dialog takes it out of the list of windows.
            List<Window> dialogs = Window.getWindows().stream()
                    .filter(window -> window.getScene().getRoot() instanceof DialogPane).collect(Collectors.toList());
            return dialogs.stream().map(window -> {
                DialogPane pane = (DialogPane) window.getScene().getRoot();
                ((Stage) window).close();
                // An alert marks its pane with the style class of its type.
                String type = Stream.of(Alert.AlertType.values()).map(alertType -> alertType.name().toLowerCase(Locale.ROOT))
                        .filter(pane.getStyleClass()::contains).findFirst().orElse("none");
                // The type is "none" when the pane carries no alert type's style class.
                return type + ": " + pane.getContentText();
            }).collect(Collectors.toList());
        });
    }
}
