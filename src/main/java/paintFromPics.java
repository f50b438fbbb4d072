/*
 * A Processing sketch that paints onto an off-screen canvas by copying pixels from a source
 * picture, while the point it samples from wanders randomly across that picture. Dropping a file
 * or folder collects image files recursively and loads the first one, and a right click steps
 * through the rest. Each frame, draw moves the sampling point, paints a disc under the mouse while
 * the left button is held, shows the canvas, previews the sampled pixels inside the brush circle,
 * and draws the UI text. Radius, zoom and the sampling point are clamped against each other and
 * the current image size. Tab saves the canvas as a PNG.
 */
import drop.DropEvent;
import drop.SDrop;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;
import processing.event.MouseEvent;

public class paintFromPics extends PApplet {

    /**
     * Set by a left press and cleared by a left release; draw checks it once per frame.
     */
    boolean painting = false;
    /**
     * Radius in window pixels; the wheel changes it by 2 per notch, and it is kept between 1 and
     * getMaxBrushRadius().
     */
    float brushRadius = 20;
    /**
     * Divides brush offsets before they are added to the sampling point, so at 2.0 a 20 px offset
     * on screen reads a source pixel 10 px away, magnifying the source; the keys keep it in 0.1 to
     * 10.
     */
    float sourceZoom = 1.0f;
    /**
     * Ranges 0 to 1 in steps of 0.05 and becomes a 0 to 255 blend weight when painting.
     */
    float brushOpacity = 1.0f;
    
    // Represents the image being used as the pixel source
    PicDropper picDropper = new PicDropper();

    //the final pic using zoom and brush radius
    PGraphics finalPic;
    
    //urls of images in the folder
    ArrayList<String> picsUrls = new ArrayList<String>();
    /**
     * Wrapped into range by loadCurrentPic before use.
     */
    int currentPicIndex = 0;
    
    // Status message shown in UI
    String statusMessage = "Drag and drop a folder with pics onto the window.";
    /**
     * When false, drawUi shows the centred drag-and-drop prompt.
     */
    boolean hasPicsLoaded = false;
    
   
    
    
    SDrop dropHandler;


    public void setup() {
        // The canvas matches the window size, so mouse coordinates address canvas pixels directly.
        finalPic = createGraphics(width, height);
        finalPic.beginDraw();
        finalPic.background(255);
        finalPic.endDraw();
        background(255);

        // Initialize drag and drop after the sketch window exists
        dropHandler = new SDrop(this);
    }

    public void draw() {
        // The order matters: the overlay reads the screen pixels drawn by image(finalPic), and the
        // UI comes last so it stays on top.
        background(255);

        picDropper.update();

        if (painting) {
            if (picDropper.im != null) {
                paintFromPic();
            }
        }

        image(finalPic, 0, 0);
        drawBrushOverlay();
        drawUi();
    }

    /**
     * For every pixel in the disc of radius r around the mouse, maps the offset into the source as
     * pos plus offset divided by zoom, then copies or blends that colour into the canvas; points
     * falling outside either image are skipped. With pos (100,100), zoom 2 and dx = 10, it reads
     * source column 105.
     */
    public void paintFromPic() {
        // Brush radius is expressed in final-window pixels
        int r = parseInt(brushRadius);
        // The squared radius lets the disc test avoid a square root.
        int r2 = r * r;
        float zoom = max(0.1f, sourceZoom);
        // Opacity 0.05 gives a weight of 12; at 0 nothing can change, so it returns before
        // touching pixels.
        int alphaMix = parseInt(brushOpacity * 255f);
        if (alphaMix <= 0) {
            return;
        }
        // The blend divides by 256 through >> 8, so a weight of 255 would leave a trace of the old
        // colour; full opacity copies instead.
        boolean opaqueBrush = alphaMix >= 255;

        // Both pixel arrays must be loaded before reading or writing them, and updatePixels
        // commits the writes.
        finalPic.beginDraw();
        finalPic.loadPixels();
        picDropper.im.loadPixels();

        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                if (dx * dx + dy * dy <= r2) {
                    int sx = parseInt(picDropper.pos.x + (dx / zoom));
                    int sy = parseInt(picDropper.pos.y + (dy / zoom));

                    int px = mouseX + dx;
                    int py = mouseY + dy;

                    if (sx >= 0 && sx < picDropper.im.width &&
                        sy >= 0 && sy < picDropper.im.height) {
                        if (px >= 0 && px < finalPic.width &&
                        py >= 0 && py < finalPic.height) {
                            int dstIdx = py * finalPic.width + px;
                            int srcCol = picDropper.im.pixels[sy * picDropper.im.width + sx];
                            if (opaqueBrush) {
                                finalPic.pixels[dstIdx] = srcCol;
                            } else {
                                // Per channel, dst moves toward src by weight/256: src 200, dst
                                // 100, weight 128 gives 100 + (100*128 >> 8) = 150. The result is
                                // forced fully opaque.
                                int dstCol = finalPic.pixels[dstIdx];
                                int sr = (srcCol >> 16) & 0xFF;
                                int sg = (srcCol >> 8) & 0xFF;
                                int sb = srcCol & 0xFF;
                                int dr = (dstCol >> 16) & 0xFF;
                                int dg = (dstCol >> 8) & 0xFF;
                                int db = dstCol & 0xFF;
                                dr += ((sr - dr) * alphaMix) >> 8;
                                dg += ((sg - dg) * alphaMix) >> 8;
                                db += ((sb - db) * alphaMix) >> 8;
                                finalPic.pixels[dstIdx] = 0xFF000000 | (dr << 16) | (dg << 8) | db;
                            }
                        }
                    }
                }
            }
        }

        finalPic.updatePixels();
        finalPic.endDraw();
    }

    /**
     * Blends the pixels the brush would sample onto the screen at up to 120/256 strength, so the
     * moving source is visible before painting, then draws the brush outline; at full opacity the
     * weight is 120.
     */
    public void drawBrushOverlay() {
        // Render where the brush will sample on screen so movement is obvious
        int alphaMix = parseInt(brushOpacity * 120f);
        if (picDropper.im != null && alphaMix > 0) {
            int r = parseInt(brushRadius);
            int r2 = r * r;
            float zoom = max(0.1f, sourceZoom);

            loadPixels();
            picDropper.im.loadPixels();

            int winW = width;
            int winH = height;
            int srcW = picDropper.im.width;
            int srcH = picDropper.im.height;

            for (int dx = -r; dx <= r; dx++) {
                int px = mouseX + dx;
                // Columns outside the window are skipped before the inner loop runs.
                if (px < 0 || px >= winW) {
                    continue;
                }
                int dx2 = dx * dx;

                for (int dy = -r; dy <= r; dy++) {
                    if (dx2 + dy * dy > r2) {
                        continue;
                    }

                    int py = mouseY + dy;
                    if (py < 0 || py >= winH) {
                        continue;
                    }

                    int sx = parseInt(picDropper.pos.x + (dx / zoom));
                    int sy = parseInt(picDropper.pos.y + (dy / zoom));

                    if (sx < 0 || sx >= srcW || sy < 0 || sy >= srcH) {
                        continue;
                    }

                    int dstIdx = py * winW + px;
                    int srcIdx = sy * srcW + sx;

                    int dst = pixels[dstIdx];
                    int src = picDropper.im.pixels[srcIdx];
                    int sr = (src >> 16) & 0xFF;
                    int sg = (src >> 8) & 0xFF;
                    int sb = src & 0xFF;
                    int dr = (dst >> 16) & 0xFF;
                    int dg = (dst >> 8) & 0xFF;
                    int db = dst & 0xFF;

                    dr += ((sr - dr) * alphaMix) >> 8;
                    dg += ((sg - dg) * alphaMix) >> 8;
                    db += ((sb - db) * alphaMix) >> 8;
                    pixels[dstIdx] = 0xFF000000 | (dr << 16) | (dg << 8) | db;
                }
            }

            updatePixels();
        }

        // The outline is drawn even when no image is loaded.
        noFill();
        stroke(0, 100);
        strokeWeight(1);
        ellipse(mouseX, mouseY, brushRadius * 2, brushRadius * 2);
    }

    public void drawUi() {
        fill(0, 180);
        noStroke();
        rect(10, 10, 180, 150);
        fill(255);
        textSize(12);
        textAlign(LEFT, TOP);
        String info = "Brush: " + nf(brushRadius, 0, 1) + " px\n";
        info += "Zoom: " + nf(sourceZoom, 0, 2) + "x\n";
        info += "Opacity: " + nf(brushOpacity * 100f, 0, 0) + "%\n";
        info += "Images: " + picsUrls.size() + "\n";
        info += "left click: paint\n";
        info += "right click: change pic\n";
        info += "mouse wheel: brush size\n";
        info += "+/-: brush zoom\n";
        info += "o/p: brush transparency\n";
        info += "tab: save\n";
        text(info, 16, 16);

        // Onboarding message when nothing is loaded so user knows what to do
        if (!hasPicsLoaded) {
            fill(0, 200);
            rect(width / 2 - 210, height / 2 - 50, 420, 100);
            fill(255);
            textAlign(CENTER, CENTER);
            text("Drag and drop a folder with pictures onto this window", width / 2, height / 2);
        }

        fill(0, 200);
        textAlign(LEFT, BOTTOM);
        text(statusMessage, 16, height - 16);
    }

    /**
     * Holds the source image, the sampling position in source-pixel coordinates, and its per-frame
     * velocity.
     */
    class PicDropper {
        PImage im;
        PVector pos;
        PVector direction;

        PicDropper() {
            // A placeholder at the window centre; setImage replaces it with the image centre.
            pos = new PVector(width / 2, height / 2);
            direction = PVector.random2D();
        }

        public void setImage(PImage img) {
            im = img;
            if (im != null) {
                pos = new PVector(im.width / 2, im.height / 2);
                direction = PVector.random2D();
                direction.mult(2);
                clampToBounds();
            }
        }

        public void update() {
            if (im == null) {
                return;
            }
            // Random walk: each frame nudges the velocity by up to 0.3 per axis and caps its
            // length at 3 px.
            direction.x += random(-.3f, .3f);
            direction.y += random(-.3f, .3f);
            direction.limit(3);

            pos.add(direction);
            clampToBounds();
        }

        /**
         * Keeps pos at least the sampling margin away from every edge and turns the matching
         * velocity component inward, so the point bounces. A 400 px wide image with radius 20 and
         * zoom 1 allows x from 20 to 379.
         */
        public void clampToBounds() {
            if (im == null) {
                return;
            }

            // clamp the source sample so the brush stays mostly inside the image
            float margin = samplingMargin();
            float minX = margin;
            float maxX = im.width - 1.0f - margin;
            float minY = margin;
            float maxY = im.height - 1.0f - margin;

            if (pos.x < minX) {
                pos.x = minX;
                direction.x = abs(direction.x); 
            }
            if (pos.x > maxX) {
                pos.x = maxX;
                direction.x = -abs(direction.x); 
            }
            if (pos.y < minY) {
                pos.y = minY;
                direction.y = abs(direction.y); 
            }
            if (pos.y > maxY) {
                pos.y = maxY;
                direction.y = -abs(direction.y); 
            }
        }
    }

    public void dragAndDropPic(String folderPath) {
        loadPicsFromFolder(new File(folderPath));
    }

    public void loadPicsFromFolder(File folder) {
        if (folder == null) {
            return;
        }
        // The list is cleared before the folder is validated, so a bad drop empties it while
        // picDropper keeps showing its current image.
        picsUrls.clear();
        // A set of absolute paths removes duplicates; the list then follows the set's iteration
        // order, not folder order.
        HashSet<String> unique = new HashSet<String>();

        if (!folder.exists() || !folder.isDirectory()) {
            println("Not a valid folder: " + folder.getAbsolutePath());
            statusMessage = "Not a valid folder: " + folder.getAbsolutePath();
            hasPicsLoaded = false;
            return;
        }

        collectImages(folder, unique);
        picsUrls.addAll(unique);

        if (picsUrls.size() > 0) {
            currentPicIndex = 0;
            loadCurrentPic();
            hasPicsLoaded = true;
            statusMessage = "Loaded " + picsUrls.size() + " images from " + folder.getAbsolutePath();
        } else {
            println("No image files found in folder: " + folder.getAbsolutePath());
            statusMessage = "No image files found in " + folder.getAbsolutePath();
            hasPicsLoaded = false;
        }
    }

    /**
     * Walks subfolders recursively and keeps files with a png, jpg, jpeg or gif extension in any
     * letter case; listFiles returns null for unreadable directories, which ends that branch.
     */
    public void collectImages(File target, HashSet<String> unique) {
        if (target == null) {
            return;
        }

        if (target.isDirectory()) {
            File[] files = target.listFiles();
            if (files == null) {
                return;
            }
            for (File f : files) {
                collectImages(f, unique);
            }
        } else {
            String name = target.getName().toLowerCase();
            if (name.endsWith(".png") ||
                name.endsWith(".jpg") ||
                name.endsWith(".jpeg") ||
                name.endsWith(".gif")) {
                unique.add(target.getAbsolutePath());
            }
        }
    }

    public void loadCurrentPic() {
        if (picsUrls.size() == 0) {
            return;
        }
        // The double modulo keeps the index in range even when negative: -1 with 5 images gives
        // ((-1 % 5) + 5) % 5 = 4.
        currentPicIndex = ((currentPicIndex % picsUrls.size()) + picsUrls.size()) % picsUrls.size();
        String path = picsUrls.get(currentPicIndex);
        println("Loading image: " + path);
        PImage img = loadImage(path);
        // If loading fails, the previous image stays active and only the status message changes.
        if (img != null) {
            picDropper.setImage(img);
            // The radius is clamped first because the sampling margin depends on it.
            clampBrushToImage();
            picDropper.clampToBounds();
        } else {
            println("Could not load image: " + path);
            statusMessage = "Could not load image: " + path;
        }
    }

    public void mousePressed() {
        // Right click advances with wraparound; the two button checks are independent.
        if (mouseButton == RIGHT) {
            if (picsUrls.size() > 0) {
                currentPicIndex = (currentPicIndex + 1) % picsUrls.size();
                loadCurrentPic();
            }
        }
        if (mouseButton == LEFT) {
            painting = true;
        }
    }

    public void mouseReleased() {
        if (mouseButton == LEFT) {
            painting = false;
        }
    }

    public void keyPressed() {
        if (key == '+' || key == '=') {
            // The maximum radius scales with zoom, so both the radius and the sampling point are
            // re-clamped after a zoom change.
            sourceZoom = min(sourceZoom + 0.1f, 10.0f);
            clampBrushToImage();
            picDropper.clampToBounds();
        }
        if (key == '-' || key == '_') {
            sourceZoom = max(sourceZoom - 0.1f, 0.1f);
            clampBrushToImage();
            picDropper.clampToBounds();
        }
        if (key == 'o' || key == 'O') {
            brushOpacity = max(0f, brushOpacity - 0.05f);
        }
        if (key == 'p' || key == 'P') {
            brushOpacity = min(1f, brushOpacity + 0.05f);
        }
        if (key == TAB) {
            // nf pads each time field to two digits, giving names like export_YYYYMMDD_HHMMSS.png
            // in the sketch folder.
            String filename = "export_" + year() + nf(month(), 2) + nf(day(), 2) +
                "_" + nf(hour(), 2) + nf(minute(), 2) + nf(second(), 2) + ".png";
            String path = sketchPath(filename);
            finalPic.save(path);
            statusMessage = "Exported to " + filename;
            println(statusMessage + " (" + path + ")");
        }
        // Printed after every key press, whether or not the key changed anything.
        println("brush radius : " + brushRadius + " | zoom : " + sourceZoom + " | opacity : " + nf(brushOpacity*100f, 0, 0) + "%");
    }

    public void mouseWheel(MouseEvent event) {
        float delta = event.getCount();
        // A positive wheel count shrinks the brush by 2 px per notch and a negative one grows it,
        // never below 1.
        brushRadius = max(1, brushRadius - delta * 2);
        clampBrushToImage();
    }

    public void dropEvent(DropEvent theDropEvent) {
        File file = theDropEvent.file();
        if(file == null) {
            return;
        }
        // Dropping a single file loads every image in its parent folder.
        File folder = file.isDirectory() ? file : file.getParentFile();
        loadPicsFromFolder(folder);
    }
    
    public void settings() {
        // setup sizes the canvas from this window size.
        size(1000,1000);
    }
    
    /**
     * Expresses the brush radius in source pixels (radius / zoom) and caps it at half the smaller
     * image side minus a half pixel, so the clamp range never inverts. A 100x60 image with radius
     * 50 at zoom 1 caps the margin to 29.5, pinning y at 29.5.
     */
    public float samplingMargin() {
        if (picDropper.im == null) {
            return 0;
        }
        float zoom = max(0.1f, sourceZoom);
        float margin = brushRadius / zoom;
        float maxMargin = min((picDropper.im.width - 1) / 2.0f, (picDropper.im.height - 1) / 2.0f);
        return constrain(margin, 0, maxMargin);
    }

    /**
     * Half the smaller image side scaled by zoom, so the brush disc maps inside the source; a
     * 400x300 image at zoom 2 allows 300. With no image, 500 is the limit.
     */
    public float getMaxBrushRadius() {
        if (picDropper.im == null) {
            return 500;
        }
        float minDim = min(picDropper.im.width, picDropper.im.height);
        return max(1, minDim * sourceZoom * 0.5f);
    }

    public void clampBrushToImage() {
        brushRadius = constrain(brushRadius, 1, getMaxBrushRadius());
    }

    static public void main(String[] passedArgs) {
        // Runs this class as the sketch, appending any command-line arguments after its name.
        String[] appletArgs = new String[] { "paintFromPics" };
        if (passedArgs != null) {
            PApplet.main(concat(appletArgs, passedArgs));
        } else {
            PApplet.main(appletArgs);
        }
    }
}
