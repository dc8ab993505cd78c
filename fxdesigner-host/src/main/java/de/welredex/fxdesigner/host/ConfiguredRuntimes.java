/*
 * Resolves runtimes from a fixed map keyed by logical name and role, copied at construction so
 * later changes to the caller's map have no effect.
 */
package de.welredex.fxdesigner.host;

public final class ConfiguredRuntimes implements HostServices.Runtimes {
  public record Key(String logicalName, HostServices.RuntimeRole role) {}

  private final java.util.Map<Key, HostServices.RuntimeInstallation> installations;

  public ConfiguredRuntimes(java.util.Map<Key, HostServices.RuntimeInstallation> installations) {
    this.installations = java.util.Map.copyOf(installations);
  }

  @Override
  public java.util.concurrent.CompletionStage<HostServices.RuntimeInstallation> resolve(
      String logicalName, HostServices.RuntimeRole role) {
    // A missing entry yields a failed stage rather than a thrown exception, so callers see the
    // error when they join or compose the result.
    var installation = installations.get(new Key(logicalName, role));
    return installation == null
        ? java.util.concurrent.CompletableFuture.failedFuture(
            new IllegalStateException("Configure runtime " + logicalName + " for " + role))
        : java.util.concurrent.CompletableFuture.completedFuture(installation);
  }
}
