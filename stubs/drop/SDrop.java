// Stand-in for the sDrop library, which no reachable registry serves. It puts a DropTarget on the
// sketch's window, accepts a copy drop of files and hands each file, as a DropEvent, to the
// sketch's public dropEvent(DropEvent) on the animation thread, at the start of the next frame.
package drop;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import processing.core.PApplet;

public class SDrop extends DropTargetAdapter {

    private final PApplet sketch;
    private final ConcurrentLinkedQueue<File> dropped = new ConcurrentLinkedQueue<File>();

    public SDrop(PApplet sketch) {
        this.sketch = sketch;
        // Under the default renderer the surface's native object is the window's AWT canvas.
        new DropTarget((Component) sketch.getSurface().getNative(), DnDConstants.ACTION_COPY, this, true);
        sketch.registerMethod("pre", this);
    }

    public void drop(DropTargetDropEvent event) {
        if (!event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            event.rejectDrop();
            return;
        }
        event.acceptDrop(DnDConstants.ACTION_COPY);
        try {
            for (Object file : (List<?>) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor)) {
                dropped.add((File) file);
            }
            event.dropComplete(true);
        } catch (Exception e) {
            e.printStackTrace();
            event.dropComplete(false);
        }
    }

    public void pre() throws Exception {
        File file;
        while ((file = dropped.poll()) != null) {
            sketch.getClass().getMethod("dropEvent", DropEvent.class).invoke(sketch, new DropEvent(file));
        }
    }
}
