package info.evvizo.aip.viewer;

import java.io.IOException;

/** SKELETON: being written. */
final class Viewer implements ViewerServer.Routes {

    private final Library library;
    private final Runnable quit;
    private volatile String key;

    Viewer(Library library, Runnable quit) {
        this.library = library;
        this.quit = quit;
    }

    void key(String key) {
        this.key = key;
    }

    @Override
    public ViewerServer.Response handle(ViewerServer.Request request) throws IOException {
        return ViewerServer.Response.text(404, "Not found");
    }
}
