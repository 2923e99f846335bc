package stubs;

import stubs.server.Registrar;
import stubs.server.StubServer;

/**
 * Stand-in for the device and the network the app runs in: starts the replacement servers on
 * this machine (once per process) and puts their state back to the seed. Called by
 * {@link StubRunner} inside the sandbox before each test, before the app's Application starts.
 */
public final class Host {

    private Host() {
    }

    public static void prepare() throws Exception {
        StubServer.start();
        Registrar.reset();
    }
}
