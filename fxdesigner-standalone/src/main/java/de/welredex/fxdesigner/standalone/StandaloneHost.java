/*
 * Bundles one FileDocuments gateway, a process build starter, and the caller's runtimes,
 * navigation and diagnostics into a HostServices object. Each build started through the services
 * is registered with the same SessionScope that owns the document gateway, so closing the host
 * closes them together through that scope.
 */
package de.welredex.fxdesigner.standalone;

import de.welredex.fxdesigner.host.HostServices;
import de.welredex.fxdesigner.host.ProcessBuilds;
import de.welredex.fxdesigner.host.SessionScope;

/**
 * Owns the local side of a designer session.
 */
public final class StandaloneHost implements AutoCloseable {

    private final SessionScope scope = new SessionScope();
    private final FileDocuments documents = scope.own(new FileDocuments());
    private final HostServices services;

    /**
     * Creates services with the shared runtime registry and open-document navigation.
     *
     * @param runtimes runtime provider
     * @param navigation cursor-aware document opening
     * @param diagnostics diagnostics sink
     */
    public StandaloneHost(HostServices.Runtimes runtimes, HostServices.Navigation navigation,
                          HostServices.Diagnostics diagnostics) {
        var builds = new ProcessBuilds();
        // The scope itself is also handed to the services.
        services = new HostServices(documents,
                (request, output) -> scope.own(builds.start(request, output)),
                runtimes, navigation, diagnostics, scope);
    }

    /**
     * @return the host services of this session
     */
    public HostServices services() {
        return services;
    }

    @Override
    public void close() {
        scope.close();
    }
}
