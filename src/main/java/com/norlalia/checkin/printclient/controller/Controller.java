/*
 * Base for the JavaFX controllers. When FXML loading calls initialize(URL, ResourceBundle), a
 * subclass first wires its listeners and then sets up its own state, always in that order.
 */
package com.norlalia.checkin.printclient.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

public abstract class Controller implements Initializable {

    protected abstract void addListeners();

    protected abstract void initialize();

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        addListeners();
        initialize();
    }
}
