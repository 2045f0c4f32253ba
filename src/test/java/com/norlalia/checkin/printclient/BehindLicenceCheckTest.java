/*
 * Drives the client end to end against CheckinServerStub on a free port, with the program started
 * as the launcher does and its AuthenticationService replaced by a Mockito mock that returns a
 * token. The four ordered tests share static state: the server context, the mocked login, the log
 * window and the thread record. Each test builds on the one before. The first saves the settings
 * and opens the log window, the second sends jobs, and the third waits for a heartbeat. The fourth
 * closes the server, so it has to run last.
 */
package com.norlalia.checkin.printclient;

import static com.norlalia.checkin.printclient.FxTestSupport.BUNDLE;
import static com.norlalia.checkin.printclient.FxTestSupport.dialog;
import static com.norlalia.checkin.printclient.FxTestSupport.node;
import static com.norlalia.checkin.printclient.FxTestSupport.onFx;
import static com.norlalia.checkin.printclient.FxTestSupport.takeDialogs;
import static com.norlalia.checkin.printclient.FxTestSupport.window;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;

import com.norlalia.checkin.printclient.exception.ConnectionException;
import com.norlalia.checkin.printclient.fx.DateCell;
import com.norlalia.checkin.printclient.fx.dto.LogEntry;
import com.norlalia.checkin.printclient.service.AuthenticationService;
import com.norlalia.checkin.printclient.service.PropertyService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.print.Printer;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedConstruction;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.RestTemplate;

/**
 * The jobs after a successful login, in the order a user meets them. The stand-in refuses every
 * licence, so only this test's own code gives the program's AuthenticationService a token.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BehindLicenceCheckTest {

    /**
     * Where cups-pdf writes what is printed on the PDF printer: the OS user's home, not user.home.
     */
    private static final Path PRINTED = Path.of(System.getProperty("user.home"), "PDF");
    /**
     * The longest wait the third and fourth tests allow for the light to change.
     */
    private static final Duration HEARTBEAT_WAIT = Duration.ofSeconds(60);

    private static ConfigurableApplicationContext stub;
    private static AuthenticationService login;
    private static Path downloads;
    private static Stage logWindow;
    /** Whether each change of the log window's light and list ran on the FX thread. */
    private static final List<Boolean> changedOnFxThread = Collections.synchronizedList(new ArrayList<>());

    @BeforeAll
    static void start(@TempDir final Path home) throws Exception {
        // user.home is moved to the temp dir before the program starts, so the second test can
        // check that this new Downloads folder stays empty.
        downloads = Files.createDirectory(home.resolve("Downloads"));
        System.setProperty("user.home", home.toString());
        stub = FxTestSupport.startStub();
        // Deleting the settings file first makes the settings window open with empty fields.
        new File("config.properties").delete();
        // mockConstruction acts only inside this try, so only the AuthenticationService that the
        // program builds while starting is a mock. It is kept in login so the last test can change
        // its answer after the scope has closed.
        try (MockedConstruction<AuthenticationService> logins = mockConstruction(AuthenticationService.class,
                (mock, context) -> when(mock.authenticate()).thenReturn("test-token"))) {
            FxTestSupport.startProgram();
            login = logins.constructed().get(0);
        }
    }

    @Test
    @Order(1)
    void saveRegistersThePrinterConnectsAndOpensTheLogWindow() throws Exception {
        Stage settings = window("Checkin-Print-App");
        ChoiceBox<Printer> printers = node(settings, "printerChoiceBox");
        FxTestSupport.fill(settings, FxTestSupport.url(stub), "key-123", "Front desk");
        // Selects the printer named PDF, then fires Test connection with the mocked login.
        onFx(() -> {
            printers.getItems().stream().filter(printer -> printer.getName().equals("PDF"))
                    .forEach(printers.getSelectionModel()::select);
            ((Button) settings.getScene().lookup("#testConnectionButton")).fire();
        });
        // Expects exactly one dialog, a confirmation. takeDialogs closes it so it can't block the
        // later steps.
        assertEquals(List.of(dialog(Alert.AlertType.CONFIRMATION, "printsettings.connectionsuccessful")), takeDialogs());

        onFx(() -> ((Button) settings.getScene().lookup("#saveButton")).fire());
        // The log window takes the printer alias as its title.
        logWindow = window("Front desk");
        TableView<LogEntry> table = node(logWindow, "tableView");
        ImageView light = node(logWindow, "imageView");
        // The listeners are added before the next changes happen, so every later update of the
        // list or the light records whether it ran on the FX thread.
        onFx(() -> {
            table.getItems().addListener((ListChangeListener<LogEntry>) change -> changedOnFxThread.add(Platform.isFxApplicationThread()));
            light.imageProperty().addListener((image, before, after) -> changedOnFxThread.add(Platform.isFxApplicationThread()));
        });
        assertFalse(settings.isShowing());
        // Reads the server's private map of registrations. The body arrived with exactly
        // macAddress and alias, keyed by the client id from the settings.
        Map<?, ?> registered = (Map<?, ?>) ReflectionTestUtils.getField(stub.getBean("checkinServerStub"), "printers");
        assertEquals(Map.of("macAddress", clientId(), "alias", "Front desk"), registered.get(clientId()));
        await().until(() -> entries().contains(BUNDLE.getString("logwindow.connectionsuccessful")));
        // Just after connecting the light is still red. Turning green is left to the heartbeat in
        // the third test.
        assertTrue(isRed(light()));
    }

    @Test
    @Order(2)
    void printJobForThisClientIsPrintedAndOneForAnotherClientIsIgnored() throws Exception {
        // Printed files are matched by lastModified against this time, so PDFs from earlier runs
        // in ~/PDF don't count.
        long started = System.currentTimeMillis();
        // Both jobs go out on the same topic. Exactly one 'received' entry afterwards shows the
        // client ignored the job for the other id.
        createJob("another-client");
        String jobId = createJob(clientId());

        await().atMost(Duration.ofSeconds(60)).until(() -> entries().contains(BUNDLE.getString("logwindow.printjobexecuted")));
        assertEquals(1, Collections.frequency(entries(), BUNDLE.getString("logwindow.receivedprintjob")));
        // Only this client's job was reported completed to the server.
        assertEquals(Set.of(jobId), ReflectionTestUtils.getField(stub.getBean("checkinServerStub"), "completedJobs"));
        // Waits until each log row's DateCell holds an item, one per entry.
        await().until(() -> datedCells() == entries().size());
        // Printing left no file in Downloads.
        assertArrayEquals(new String[0], downloads.toFile().list());
        // cups-pdf makes the folder with its first file.
        await().atMost(Duration.ofSeconds(60)).until(() -> {
            File[] printed = PRINTED.toFile().listFiles(file -> file.lastModified() >= started);
            return printed != null && printed.length == 1;
        });
    }

    @Test
    @Order(3)
    void heartbeatAnsweredByTheServerTurnsTheLightGreen() {
        // Green here means the pixel has no more red than green, after a heartbeat came back over
        // the topic.
        await().atMost(HEARTBEAT_WAIT).until(() -> !isRed(light()));
        // A single false entry would mean an update of the list or the light came from a thread
        // other than the FX thread.
        assertFalse(changedOnFxThread.contains(false));
    }

    @Test
    @Order(4)
    void lostServerTurnsTheLightRedAndAFailedReconnectIsLogged() throws Exception {
        // From now on the mocked login throws as a refused connection would, so any reconnect
        // attempt fails. Closing the context stops the server's REST and WebSocket endpoints.
        doThrow(new ConnectionException(BUNDLE.getString("printsettings.errorconnecting"))).when(login).authenticate();
        stub.close();

        // All three must hold at once: the red light, the lost-connection entry and the
        // failed-reconnect entry.
        await().atMost(HEARTBEAT_WAIT).until(() -> isRed(light())
                && entries().contains(BUNDLE.getString("logwindow.connectionlost"))
                && entries().contains(BUNDLE.getString("logwindow.errorreconnecting")));
        assertFalse(changedOnFxThread.contains(false));
    }

    private static String clientId() {
        // A fresh PropertyService reads client.uuid from config.properties in the working
        // directory.
        return new PropertyService().getProperty("client.uuid");
    }

    private static String createJob(final String clientId) {
        // Posts to the server's job endpoint as a check-in would. The server prints participant 7
        // and template 3 into the PDF it serves for the job.
        Map<?, ?> job = new RestTemplate().postForObject(FxTestSupport.url(stub) + "/api/print/jobs",
                Map.of("macAddress", clientId, "participant", 7, "template", 3), Map.class);
        return (String) job.get("jobId");
    }

    private static List<String> entries() throws Exception {
        TableView<LogEntry> table = node(logWindow, "tableView");
        // The items are read on the FX thread, where the program changes them.
        return onFx(() -> table.getItems().stream().map(LogEntry::getMessage).collect(Collectors.toList()));
    }

    /** The date cells that hold their entry's date. */
    private static long datedCells() throws Exception {
        // Counts only DateCells that have an item. The second test waits until this count equals
        // the number of entries.
        return onFx(() -> logWindow.getScene().getRoot().lookupAll(".table-cell").stream()
                .filter(cell -> cell instanceof DateCell && ((DateCell) cell).getItem() != null).count());
    }

    private static Color light() throws Exception {
        ImageView imageView = node(logWindow, "imageView");
        // The colour of the top-left pixel stands for the colour of the light.
        return onFx(() -> imageView.getImage().getPixelReader().getColor(0, 0));
    }

    private static boolean isRed(final Color color) {
        // For example, pure red (1, 0, 0) gives true and pure green (0, 1, 0) gives false. Equal
        // red and green count as not red.
        return color.getRed() > color.getGreen();
    }
}
