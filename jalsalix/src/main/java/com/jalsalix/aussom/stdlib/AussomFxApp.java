package com.jalsalix.aussom.stdlib;

import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.testfx.api.FxToolkit;

/**
 * The JavaFX window of a script app, and the target of testfx.setup, which picks it out as a
 * window predicate. Scripts create it through AussomJavaObject (script class FxApp). Creating it
 * starts the JavaFX toolkit, so the controls and the Scene of the app can be built after it; show
 * puts the Scene in the window on the JavaFX thread.
 */
public class AussomFxApp implements Predicate<Window> {
    private final Stage stage;

    /**
     * registerPrimaryStage starts the JavaFX toolkit if it is not running yet; the Stage is then
     * built inside setupFixture, which runs it on the JavaFX thread and waits for it to finish.
     */
    public AussomFxApp() throws TimeoutException {
        FxToolkit.registerPrimaryStage();
        this.stage = FxToolkit.setupFixture(() -> new Stage());
    }

    /**
     * Shows the window with the scene and title and waits until it is shown.
     */
    public void show(Scene scene, String title) throws TimeoutException {
        FxToolkit.setupFixture(() -> {
            this.stage.setTitle(title);
            this.stage.setScene(scene);
            this.stage.show();
        });
    }

    /**
     * Closes the window.
     */
    public void close() throws TimeoutException {
        FxToolkit.setupFixture(() -> this.stage.close());
    }

    /**
     * True for this app's window.
     */
    @Override
    public boolean test(Window w) {
        // An identity check, so only this exact Stage matches.
        return w == this.stage;
    }
}
