/*
 * Controls the log window: a table of log entries with the newest first, plus a red or green
 * status image. The window reacts to Spring application events: a log message, a print job, the
 * client coming online, or the client going offline. Each handler queues its work with
 * Platform.runLater, so the table and image change only on the FX thread. A print job event also
 * fetches the job's document through DocumentService and shows an error dialog if that fails. The
 * handlers rely on the window having been loaded, because the list and the FXML nodes are set only
 * in initialize.
 */
package com.norlalia.checkin.printclient.controller;

import com.norlalia.checkin.printclient.event.ClientOfflineEvent;
import com.norlalia.checkin.printclient.event.ClientOnlineEvent;
import com.norlalia.checkin.printclient.event.LogEntryEvent;
import com.norlalia.checkin.printclient.event.PrintJobEvent;
import com.norlalia.checkin.printclient.exception.ConnectionException;
import com.norlalia.checkin.printclient.fx.DateCell;
import com.norlalia.checkin.printclient.fx.dto.LogEntry;
import com.norlalia.checkin.printclient.service.DocumentService;
import com.norlalia.checkin.printclient.service.JavaFXWindowService;
import com.norlalia.checkin.printclient.util.UTF8Control;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.util.ResourceUtils;

@Component
public class LogWindowController extends Controller {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final DocumentService documentService;
    private final JavaFXWindowService windowService;
    @FXML
    private TableView<LogEntry> tableView;
    @FXML
    private ImageView imageView;
    /**
     * Backs the table. Entries are always inserted at index 0, so the newest entry shows on top.
     */
    private ObservableList<LogEntry> logEntries;
    private ResourceBundle bundle = ResourceBundle.getBundle("print-client-bundle", new UTF8Control());

    public LogWindowController(final DocumentService documentService, final JavaFXWindowService windowService) {
        this.documentService = documentService;
        this.windowService = windowService;
    }

    /**
     * The window has no controls of its own to wire.
     */
    @Override
    protected void addListeners() {
    }

    @Override
    protected void initialize() {
        // Created here rather than in the constructor, so the list exists only once the FXML has
        // been loaded.
        logEntries = FXCollections.observableArrayList();
        try {
            // Starts red, meaning offline, until a ClientOnlineEvent switches it to green. If the
            // image fails to load, only a log line is written.
            imageView.setImage(new Image(ResourceUtils.getURL("classpath:images/red.png").openStream()));
        } catch (IOException e) {
            logger.error("Image not found", e);
        }
        createLogTable();
    }

    private void createLogTable() {
        TableColumn<LogEntry, Date> dateColumn = new TableColumn<>(bundle.getString("logwindow.date"));
        TableColumn<LogEntry, Long> messageColumn = new TableColumn<>(bundle.getString("logwindow.message"));
        // Each column is bound to half the table width, so the two columns follow the table when
        // it is resized.
        dateColumn.prefWidthProperty().bind(tableView.widthProperty().divide(2));
        messageColumn.prefWidthProperty().bind(tableView.widthProperty().divide(2));

        tableView.getColumns().add(dateColumn);
        tableView.getColumns().add(messageColumn);
        // Sorting is off so that insertion order, newest first, stays the order shown.
        dateColumn.setSortable(false);
        messageColumn.setSortable(false);

        // DateCell renders the date column. PropertyValueFactory reads eventDate and message from
        // each LogEntry by property name.
        dateColumn.setCellFactory(c -> new DateCell());
        dateColumn.setCellValueFactory(new PropertyValueFactory<>("eventDate"));
        messageColumn.setCellValueFactory(new PropertyValueFactory<>("message"));

        tableView.setItems(logEntries);
    }

    @EventListener
    public void onLogEntryEvent(final LogEntryEvent logEntryEvent) {
        // Events can be published off the FX thread, and the observable list bound to the table
        // must be changed on the FX thread.
        Platform.runLater(() -> logEntries.add(0, new LogEntry(logEntryEvent.getMessage())));
    }

    @EventListener
    public void onPrintJobEvent(final PrintJobEvent printJobEvent) {
        Platform.runLater(() -> {
            // The entry is added after the fetch attempt whether or not the fetch succeeded. A
            // ConnectionException additionally opens an error dialog.
            LogEntry logEntry = new LogEntry(bundle.getString("logwindow.receivedprintjob"));
            try {
                documentService.getDocument(printJobEvent.getCheckinPrintJob());
            } catch (ConnectionException e) {
                windowService.openDialog(e.getMessage(), Alert.AlertType.ERROR);
            }
            logEntries.add(0, logEntry);
        });
    }

    @EventListener
    public void onClientOnlineEvent(final ClientOnlineEvent onlineEvent) {
        Platform.runLater(() -> {
            // Try-with-resources closes the stream once Image has read it.
            try (InputStream image = ResourceUtils.getURL("classpath:images/green.png").openStream()) {
                imageView.setImage(new Image(image));
            } catch (Exception e) {
                logger.error("Error finding image", e);
            }
        });
    }

    @EventListener
    public void onClientOfflineEvent(final ClientOfflineEvent offlineEvent) {
        Platform.runLater(() -> {
            // Going offline also adds a connection-lost log entry, while going online only changes
            // the image.
            try (InputStream image = ResourceUtils.getURL("classpath:images/red.png").openStream()) {
                imageView.setImage(new Image(image));
                logEntries.add(0, new LogEntry(bundle.getString("logwindow.connectionlost")));
            } catch (Exception e) {
                logger.error("Error finding image", e);
            }
        });
    }
}
