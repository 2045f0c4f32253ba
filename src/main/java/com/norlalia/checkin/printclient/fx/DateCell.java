package com.norlalia.checkin.printclient.fx;

import com.norlalia.checkin.printclient.fx.dto.LogEntry;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.scene.control.TableCell;

public class DateCell extends TableCell<LogEntry, Date> {
    @Override
    protected void updateItem(Date item, boolean empty) {

        // Returns without clearing the text, so a reused cell can keep an older date.
        if (item == null || empty) {
            return;
        }

        // Formats per call, e.g. "05.03.2024 14:07:09"; a new SimpleDateFormat avoids sharing that
        // non-thread-safe class.
        setText(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(item));
    }
}
