/*
 * Starts the sketch once in its own window, with temporary folders of generated pictures, and then
 * checks it through tests that run in their declared order and share its state. Test work reaches
 * the animation thread through the tasks queue, which the Tasks pre hook drains one task a frame,
 * and the test thread waits on a future or on frameCount for the result. Input goes in as
 * Processing events through postEvent, followed by a wait of two frames. Later tests depend on
 * earlier ones: the export test expects paint left by the painting test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import drop.DropEvent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.Event;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Runs the real sketch in a window (under Xvfb in CI) and drives it with Processing's own mouse
 * and key events, which the sketch handles on its animation thread.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class paintFromPicsTest {

    /**
     * Opaque white in the ARGB form that PImage.get returns.
     */
    static final int WHITE = 0xFFFFFFFF;
    /**
     * Colour of paint.png, with full alpha so it equals what get returns for a painted pixel.
     */
    static final int PAINT = 0xFFC8285A;

    /**
     * Shared by every test, so settings such as zoom, radius and opacity carry over from one test
     * to the next.
     */
    static paintFromPics sketch;
    /**
     * Becomes the sketch path, so the export in the tab test lands here.
     */
    static File sketchDir;
    /**
     * Holds four pictures, one of them in the sub folder, plus an empty folder that holds only a
     * text file.
     */
    static File pics;
    /**
     * Holds a single 60x40 picture of PAINT, so every sampled pixel has that colour.
     */
    static File paintPics;
    // Width of each picture in pics, by file name; the widths differ so a loaded picture tells
    // which file it came from.
    static final HashMap<String, Integer> widths = new HashMap<String, Integer>();
    /**
     * Filled from the test thread and drained on the animation thread, hence a concurrent queue.
     */
    static final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();

    /** Runs queued test work on the animation thread, one task a frame, before draw(). */
    public static class Tasks {
        /**
         * Polls only one task, so queued tasks run on separate frames; stroke depends on this.
         */
        public void pre() {
            Runnable task = tasks.poll();
            if (task != null) {
                task.run();
            }
        }
    }

    @BeforeAll
    static void start() throws Exception {
        sketchDir = Files.createTempDirectory("sketch").toFile();
        pics = Files.createTempDirectory("pics").toFile();
        new File(pics, "sub").mkdir();
        new File(pics, "empty").mkdir();
        // The extensions differ in case and one picture sits in sub; the drop test expects all
        // four to load.
        picture(new File(pics, "a.png"), "png", 30, 20, 0xFF0000);
        picture(new File(pics, "sub/b.JPG"), "jpg", 40, 30, 0x00FF00);
        picture(new File(pics, "c.gif"), "gif", 50, 40, 0x0000FF);
        picture(new File(pics, "d.Jpeg"), "jpg", 60, 50, 0xFFFF00);
        // Makes empty a folder that has a file but no picture.
        Files.writeString(new File(pics, "empty/notes.txt").toPath(), "not a picture");
        paintPics = Files.createTempDirectory("paint").toFile();
        picture(new File(paintPics, "paint.png"), "png", 60, 40, PAINT);

        sketch = new paintFromPics();
        sketch.registerMethod("pre", new Tasks());
        // Launches the sketch on its own thread. Waiting past frame two lets setup finish before
        // any test reads the sketch.
        PApplet.runSketch(new String[] { "--sketch-path=" + sketchDir, "paintFromPics" }, sketch);
        waitFor(() -> sketch.frameCount > 2);
    }

    /**
     * Writes a single-colour picture with no alpha channel, which the JPEG writer can encode.
     * Widths are keyed by bare file name, so names must be unique across all folders.
     */
    static void picture(File file, String format, int width, int height, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ImageIO.write(image, format, file);
        widths.put(file.getName(), width);
    }

    /**
     * Polls every 5 ms and fails the test after 20 seconds.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out waiting for the sketch");
            }
            Thread.sleep(5);
        }
    }

    /**
     * Counts from the current frame: at frame 50 with count 2, it waits until frameCount reaches
     * 52.
     */
    static void frames(int count) throws Exception {
        int target = sketch.frameCount + count;
        waitFor(() -> sketch.frameCount >= target);
    }

    /**
     * Blocks until the work has run on the animation thread. An assertion that fails there
     * completes the future exceptionally, so get throws and the test fails. A task that never runs
     * makes get time out after 20 seconds.
     */
    static void onSketch(Runnable work) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<Void>();
        tasks.add(() -> {
            try {
                work.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(20, TimeUnit.SECONDS);
    }

    /** Hands a file to the sketch as the drop stand-in does, on the animation thread. */
    static void drop(File file) throws Exception {
        // Calls dropEvent directly, with no AWT drag involved.
        onSketch(() -> sketch.dropEvent(new DropEvent(file)));
    }

    /**
     * No native event and no modifiers. For a WHEEL event, count is the wheel amount rather than a
     * click count.
     */
    static MouseEvent mouse(int action, int x, int y, int button, int count) {
        return new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, button, count);
    }

    /**
     * The two frames give the sketch time to handle the event before the caller reads its fields.
     */
    static void post(Event event) throws Exception {
        sketch.postEvent(event);
        frames(2);
    }

    /**
     * Sends only a press, with the character as both key and key code.
     */
    static void key(char key) throws Exception {
        post(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, key, key));
    }

    /** Holds the left button at one point for as few frames as the event queue allows. */
    static void stroke(int x, int y, float opacity) throws Exception {
        // Sets the opacity in the same task as the press, so it is already in force on the first
        // painted frame.
        onSketch(() -> {
            sketch.brushOpacity = opacity;
            sketch.postEvent(mouse(MouseEvent.PRESS, x, y, PApplet.LEFT, 1));
        });
        // One task runs a frame, so at least one frame paints before the release.
        onSketch(() -> sketch.postEvent(mouse(MouseEvent.RELEASE, x, y, PApplet.LEFT, 1)));
        frames(2);
    }

    /**
     * Maps the shown picture's file name back to its width, which tells which file is current.
     */
    int currentWidth() {
        return widths.get(new File(sketch.picsUrls.get(sketch.currentPicIndex)).getName());
    }

    @Test
    @Order(1)
    void startsWithWhiteCanvasAtWindowSizeAndNothingLoaded() {
        assertEquals(1000, sketch.finalPic.width);
        assertEquals(1000, sketch.finalPic.height);
        assertEquals(WHITE, sketch.finalPic.get(500, 500));
        assertEquals(0, sketch.picsUrls.size());
        assertNull(sketch.picDropper.im);
        assertEquals("Drag and drop a folder with pics onto the window.", sketch.statusMessage);
    }

    @Test
    @Order(2)
    void droppedFileLoadsEveryPictureOfItsFolder() throws Exception {
        // Dropping one file loads the whole folder: the picture in sub is included and the text
        // file is not.
        drop(new File(pics, "c.gif"));
        assertTrue(sketch.hasPicsLoaded);
        assertEquals(4, sketch.picsUrls.size());
        for (String url : sketch.picsUrls) {
            assertTrue(widths.containsKey(new File(url).getName()), url);
        }
        assertEquals("Loaded 4 images from " + pics.getAbsolutePath(), sketch.statusMessage);
        assertEquals(0, sketch.currentPicIndex);
        assertEquals(currentWidth(), sketch.picDropper.im.width);
    }

    @Test
    @Order(3)
    void badDropsSayWhy() throws Exception {
        File empty = new File(pics, "empty");
        // A folder without pictures clears the list that the previous test loaded.
        drop(empty);
        assertEquals("No image files found in " + empty.getAbsolutePath(), sketch.statusMessage);
        assertEquals(0, sketch.picsUrls.size());
        assertFalse(sketch.hasPicsLoaded);

        File missing = new File(pics, "missing");
        // Called directly with a path, because the folder does not exist.
        onSketch(() -> sketch.dragAndDropPic(missing.getPath()));
        assertEquals("Not a valid folder: " + missing.getAbsolutePath(), sketch.statusMessage);
        assertFalse(sketch.hasPicsLoaded);
    }

    @Test
    @Order(4)
    void leftButtonPaintsFromThePictureAtTheBrushOpacity() throws Exception {
        // The single-colour picture makes any painted pixel PAINT, whatever point gets sampled.
        drop(paintPics);
        onSketch(() -> {
            sketch.brushRadius = 5;
            sketch.sourceZoom = 1;
        });

        stroke(100, 100, 1f);
        assertEquals(PAINT, sketch.finalPic.get(100, 100));
        // Ten pixels below the stroke lies outside a radius of 5.
        assertEquals(WHITE, sketch.finalPic.get(100, 110));

        // Each painted frame moves every channel part of the way from white to the picture.
        stroke(200, 100, 0.5f);
        int blended = sketch.finalPic.get(200, 100);
        // Shifts 0, 8 and 16 pick blue, green and red. For red, PAINT's 0xC8 (200) requires 200 <
        // channel < 255.
        for (int shift = 0; shift <= 16; shift += 8) {
            int channel = (blended >> shift) & 0xFF;
            assertTrue(channel > ((PAINT >> shift) & 0xFF) && channel < 255, Integer.toHexString(blended));
        }

        stroke(300, 100, 0f);
        // Zero opacity leaves the canvas untouched.
        assertEquals(WHITE, sketch.finalPic.get(300, 100));
    }

    @Test
    @Order(5)
    void rightClickChangesToTheNextPictureAndWraps() throws Exception {
        // A fresh drop resets the index to 0, so clicks one to four should show indices 1, 2, 3
        // and then wrap to 0.
        drop(pics);
        for (int click = 1; click <= 4; click++) {
            post(mouse(MouseEvent.PRESS, 500, 500, PApplet.RIGHT, 1));
            post(mouse(MouseEvent.RELEASE, 500, 500, PApplet.RIGHT, 1));
            assertEquals(click % 4, sketch.currentPicIndex);
            assertEquals(currentWidth(), sketch.picDropper.im.width);
        }
        // Right clicks must not leave the sketch in a painting state.
        assertFalse(sketch.painting);
    }

    @Test
    @Order(6)
    void wheelSizesTheBrushWithinItsLimits() throws Exception {
        drop(paintPics);
        onSketch(() -> {
            sketch.sourceZoom = 1.5f;
            sketch.brushRadius = 10;
        });
        // Each notch changes the radius by 2, and a negative amount grows the brush: 10 becomes
        // 12, then back to 10. Ten notches down clamp the radius at 1.
        post(mouse(MouseEvent.WHEEL, 500, 500, 0, -1));
        assertEquals(12, sketch.brushRadius);
        post(mouse(MouseEvent.WHEEL, 500, 500, 0, 1));
        assertEquals(10, sketch.brushRadius);
        post(mouse(MouseEvent.WHEEL, 500, 500, 0, 10));
        assertEquals(1, sketch.brushRadius);
        // 40 px is the picture's smaller side: 40 * 1.5 / 2 = 30.
        post(mouse(MouseEvent.WHEEL, 500, 500, 0, -50));
        assertEquals(30, sketch.brushRadius);
    }

    @Test
    @Order(7)
    void plusAndMinusStepTheZoomWithinItsRange() throws Exception {
        onSketch(() -> sketch.sourceZoom = 1);
        // '+' and '=' each add 0.1, so 1 becomes 1.2; '-' and '_' step back to 1.
        key('+');
        key('=');
        assertEquals(1.2f, sketch.sourceZoom, 1e-4f);
        key('-');
        key('_');
        assertEquals(1.0f, sketch.sourceZoom, 1e-4f);

        onSketch(() -> sketch.sourceZoom = 9.95f);
        // 9.95 + 0.1 clamps to 10, and 0.15 - 0.1 = 0.05 clamps to 0.1. Both are compared exactly
        // because the clamp assigns the limit itself.
        key('+');
        assertEquals(10f, sketch.sourceZoom);
        onSketch(() -> sketch.sourceZoom = 0.15f);
        key('-');
        assertEquals(0.1f, sketch.sourceZoom);
    }

    @Test
    @Order(8)
    void oAndPStepTheOpacityWithinItsRange() throws Exception {
        onSketch(() -> sketch.brushOpacity = 1);
        // 'o' and 'O' each subtract 0.05, so 1 becomes 0.9. Three raises reach 1.05, which clamps
        // to 1.
        key('o');
        key('O');
        assertEquals(0.9f, sketch.brushOpacity, 1e-4f);
        key('p');
        key('P');
        key('p');
        assertEquals(1f, sketch.brushOpacity);

        onSketch(() -> sketch.brushOpacity = 0.02f);
        key('o');
        // 0.02 - 0.05 clamps to 0.
        assertEquals(0f, sketch.brushOpacity);
    }

    @Test
    @Order(9)
    void tabSavesTheCanvasAsPngInTheSketchPath() throws Exception {
        key((char) PApplet.TAB);
        // Only one export happens in the run, so exactly one name should match the timestamp
        // pattern.
        File[] exports = sketchDir.listFiles((dir, name) -> name.matches("export_\\d{8}_\\d{6}\\.png"));
        assertEquals(1, exports.length);
        assertEquals("Exported to " + exports[0].getName(), sketch.statusMessage);

        BufferedImage saved = ImageIO.read(exports[0]);
        int[] canvas = new int[1000 * 1000];
        // Reads the canvas on the animation thread after loadPixels, so the copy is not taken in
        // the middle of a frame.
        onSketch(() -> {
            sketch.finalPic.loadPixels();
            System.arraycopy(sketch.finalPic.pixels, 0, canvas, 0, canvas.length);
        });
        // The paint from the painting test survives later drops, so a drop does not clear the
        // canvas.
        assertEquals(PAINT, canvas[100 * 1000 + 100]);
        for (int i = 0; i < canvas.length; i++) {
            // Index i maps to x = i % 1000 and y = i / 1000.
            assertEquals(canvas[i], saved.getRGB(i % 1000, i / 1000), "pixel " + i);
        }
    }

    @Test
    @Order(10)
    void samplePointStaysWithinTheMarginAndTurnsBackAtEdges() throws Exception {
        drop(paintPics);
        onSketch(() -> {
            sketch.sourceZoom = 2;
            sketch.brushRadius = 10;
            // A 60x40 picture with a margin of 10 / 2 = 5 source pixels.
            for (int frame = 0; frame < 2000; frame++) {
                sketch.picDropper.update();
                PVector pos = sketch.picDropper.pos;
                // A margin of 5 on a 60x40 picture keeps x in 5..54 and y in 5..34.
                assertTrue(pos.x >= 5 && pos.x <= 54 && pos.y >= 5 && pos.y <= 34, pos.toString());
            }
        });

        PVector[] seen = new PVector[3];
        onSketch(() -> {
            // The point is outside on both axes. The clamp should move it to (5, 34) and flip both
            // direction components.
            sketch.picDropper.pos.set(-3, 100);
            sketch.picDropper.direction.set(-1, 2);
            sketch.picDropper.clampToBounds();
            seen[0] = sketch.picDropper.pos.copy();
            seen[1] = sketch.picDropper.direction.copy();
        });
        assertEquals(new PVector(5, 34), seen[0]);
        assertEquals(new PVector(1, -2), seen[1]);

        // A margin of 40 is capped at (40 - 1) / 2, so the point can only sit on the middle row.
        onSketch(() -> {
            sketch.sourceZoom = 0.5f;
            sketch.brushRadius = 20;
            sketch.picDropper.update();
            seen[2] = sketch.picDropper.pos.copy();
        });
        // (40 - 1) / 2 = 19.5, the middle row.
        assertEquals(19.5f, seen[2].y);
    }
}
