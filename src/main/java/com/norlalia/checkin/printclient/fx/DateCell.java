/*
 * Table cell that shows a LogEntry's date with day, month, year and time to the second, leaving
 * empty rows blank.
 */
package com.norlalia.checkin.printclient.fx;

import com.norlalia.checkin.printclient.fx.dto.LogEntry;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.scene.control.TableCell;

public class DateCell extends TableCell<LogEntry, Date> {
    @Override
    protected void updateItem(Date item, boolean empty) {
        super.updateItem(item, empty);

        // Clears the text, so a reused cell keeps no older date.
        if (item == null || empty) {
            setText(null);
            return;
        }

        // HH is the 24-hour field, so afternoon hours show as 13 to 23 with no AM/PM marker.
        setText(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(item));
    }
}
