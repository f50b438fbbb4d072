// Stand-in for the sDrop library's DropEvent, which no reachable registry serves: it carries one
// file dropped onto the sketch's window.
package drop;

import java.io.File;

public class DropEvent {

    private final File file;

    public DropEvent(File file) {
        this.file = file;
    }

    public File file() {
        return file;
    }
}
