package org.quarevik.gaardfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quarevik.core.databox.DirtyState;
import org.quarevik.core.databox.StreamObserver;
import org.quarevik.core.databox.best.BooleanDataBox;
import org.quarevik.core.databox.best.ValueDataBox;
import org.quarevik.gaardfx.swing.DebouncedSwingFlowReactor;
import org.quarevik.gaardfx.swing.DebouncedSwingReactor;
import org.quarevik.gaardfx.swing.ImmediateSwingFlowReactor;
import org.quarevik.gaardfx.swing.ImmediateSwingReactor;
import org.quarevik.gaardfx.swing.ImmediateSwingStreamReactor;
import org.quarevik.gaardfx.swing.SwingActorRunnable;
import org.quarevik.gaardfx.widgets.About;
import org.quarevik.gaardfx.widgets.PathBrowserWidget;

class GaardFxTest {

    @BeforeAll
    static void startFx() {
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    private static <T> T poll(BlockingQueue<T> q) throws InterruptedException {
        T v = q.poll(10, TimeUnit.SECONDS);
        assertTrue(v != null, "timed out");
        return v;
    }

    private static <T> T onFx(java.util.concurrent.Callable<T> c) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> { try { f.complete(c.call()); } catch (Throwable t) { f.completeExceptionally(t); } });
        return f.get(10, TimeUnit.SECONDS);
    }

    @Test
    void runAndFxHandsTheWorkersValueToTheFxThread() throws Exception {
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        FxThreads.getInstance().runAndFx(() -> Platform.isFxApplicationThread() ? "on fx" : "worker",
                v -> seen.add(v + (Platform.isFxApplicationThread() ? " then fx" : " then worker")));
        assertEquals("worker then fx", poll(seen));
        FxThreads.getInstance().fx(() -> seen.add(String.valueOf(Platform.isFxApplicationThread())));
        assertEquals("true", poll(seen));
    }

    @Test
    void reactorsRerunOnTheFxThreadUntilClosed() throws Exception {
        ValueDataBox<String> box = new ValueDataBox<>("a");
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        ImmediateFxReactor reactor = ImmediateFxReactor.begin(() -> seen.add(box.get() + Platform.isFxApplicationThread()));
        assertEquals("atrue", poll(seen));
        box.set("b");
        assertEquals("btrue", poll(seen));
        reactor.close();
        box.set("c");
        assertNull(seen.poll(300, TimeUnit.MILLISECONDS));

        DebouncedFxFlowReactor.begin(() -> box.get() + Platform.isFxApplicationThread(), v -> seen.add(v + Platform.isFxApplicationThread()));
        assertEquals("cfalsetrue", poll(seen));
        box.set("d");
        assertEquals("dfalsetrue", poll(seen));
    }

    @Test
    void reactorsGoOnAfterAFailingPassAndFlowsStopWhenTheirWorkerIsInterrupted() throws Exception {
        ValueDataBox<String> box = new ValueDataBox<>("bad");
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        Consumer<String> failOnBad = v -> { seen.add(v); if (v.equals("bad")) throw new IllegalStateException(v); };
        ImmediateFxFlowReactor.begin(box::get, failOnBad);
        ImmediateFxReactor.begin(() -> failOnBad.accept(box.get()));
        assertEquals(List.of("bad", "bad"), List.of(poll(seen), poll(seen)));
        box.set("good");
        assertEquals(List.of("good", "good"), List.of(poll(seen), poll(seen)));

        // The worker is interrupted while the apply step is still held back.
        AtomicInteger passes = new AtomicInteger();
        CompletableFuture<Void> release = new CompletableFuture<>();
        ImmediateFxFlowReactor.begin(() -> { Thread.currentThread().interrupt(); return passes.incrementAndGet(); }, v -> release.join());
        Thread.sleep(300);
        release.complete(null);
        assertEquals(1, passes.get());
    }

    @Test
    void reactorsAreOpenUntilClosed() {
        List<DirtyState> states = new ArrayList<>(List.of(new ImmediateFxReactor(() -> { }), new DebouncedFxReactor(() -> { }),
                new ImmediateFxFlowReactor<>(new FxActorRunnable<>(() -> 1, v -> { })),
                new DebouncedFxFlowReactor<>(new FxActorRunnable<>(() -> 1, v -> { })),
                new ImmediateSwingReactor(() -> { }), new DebouncedSwingReactor(() -> { }),
                new ImmediateSwingFlowReactor<>(new SwingActorRunnable<>(() -> 1, v -> { })),
                new DebouncedSwingFlowReactor<>(new SwingActorRunnable<>(() -> 1, v -> { }))));
        for (DirtyState s : states) {
            assertFalse(s.isClosed() || s.isClosed(), s.getClass().getSimpleName());
            s.close();
            assertTrue(s.isClosed());
        }
        for (StreamObserver s : List.of(new ImmediateFxStreamReactor(() -> { }), new ImmediateSwingStreamReactor(() -> { }))) {
            assertFalse(s.isClosed() || s.isClosed(), s.getClass().getSimpleName());
            s.close();
            assertTrue(s.isClosed());
        }
    }

    @Test
    void dataBoxesBridgeToJavaFx() throws Exception {
        ValueDataBox<String> box = new ValueDataBox<>("first");
        ObservableValue<String> value = FxDataBoxUtil.fxObservableValue("title", box);
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        onFx(() -> { value.addListener((o, was, now) -> seen.add(now)); return value.getValue(); });
        assertEquals("first", onFx(value::getValue));
        box.set("second");
        assertEquals("second", poll(seen));

        SimpleBooleanProperty selected = new SimpleBooleanProperty(false);
        BooleanDataBox flag = FxDataBoxUtil.createFromBooleanProperty(selected);
        selected.set(true);
        assertTrue(flag.get());
        flag.close();
        selected.set(false);
        assertTrue(flag.get());
    }

    @Test
    void aboutShowsTheKnownAppProperties() throws Exception {
        Platform.runLater(() -> new About(GaardFxTest.class).show());
        Stage stage = null;
        for (int i = 0; i < 100 && stage == null; i++) {
            Thread.sleep(100);
            stage = onFx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage s && s.getTitle() != null
                    && s.getTitle().startsWith("About")).map(w -> (Stage) w).findFirst().orElse(null));
        }
        Stage dialog = stage;
        assertEquals("About Gaard Test", dialog.getTitle());
        List<String> labels = onFx(() -> {
            DialogPane pane = (DialogPane) dialog.getScene().getRoot();
            List<String> texts = ((javafx.scene.layout.GridPane) pane.getContent()).getChildren().stream()
                    .map(n -> ((Label) n).getText()).toList();
            ((javafx.scene.control.Button) pane.lookupButton(ButtonType.OK)).fire();
            return texts;
        });
        assertEquals(List.of("Application Name:", "Gaard Test", "Version:", "2.1"), labels);
        assertEquals("About", new About(Map.of()).createMenuItem().getText());
    }

    @Test
    void pathBrowserTakesOnlyExistingFolders(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("f.txt"), "x");
        List<Path> told = new ArrayList<>();
        String shown = onFx(() -> {
            PathBrowserWidget widget = new PathBrowserWidget("Recipes:");
            widget.setPathChangeListener(told::add);
            widget.setPath(dir);
            widget.setPath(file);
            widget.setPath(dir.resolve("missing"));
            assertEquals(dir, widget.getPath());
            return ((TextField) widget.getChildren().get(1)).getText();
        });
        assertEquals(dir.toString(), shown);
        assertEquals(List.of(dir), told);
    }

    @Test
    void appPreferencesUseTheStoredFolderAndSurviveACancelledChooser(@TempDir Path dir) throws Exception {
        String family = "GaardTest" + System.nanoTime();
        String key = family.toLowerCase() + ".App.CONFIG_DIRECTORY";
        Preferences prefs = Preferences.userNodeForPackage(GaardFxTest.class);
        prefs.put(key, dir.toString());
        AppPreferences stored = new AppPreferences(GaardFxTest.class, family, "App");
        stored.setupCoinjemaRootContext();
        assertEquals(dir.toFile(), stored.getOrCreateConfigDir());
        prefs.remove(key);

        // No folder stored: the chooser opens on the FX thread and Escape cancels it.
        CompletableFuture<String> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            new AppPreferences(GaardFxTest.class, family, "App").setupCoinjemaRootContext();
            done.complete("returned");
        });
        Robot robot = new Robot();
        for (int i = 0; i < 60 && !done.isDone(); i++) {
            Thread.sleep(500);
            robot.mouseMove(200, 200);
            robot.keyPress(KeyEvent.VK_ESCAPE);
            robot.keyRelease(KeyEvent.VK_ESCAPE);
        }
        assertEquals("returned", done.getNow("still blocked"));
        assertNull(prefs.get(key, null));
    }
}
