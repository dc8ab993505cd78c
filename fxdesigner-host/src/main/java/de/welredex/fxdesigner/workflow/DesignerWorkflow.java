/*
 * Connects a designer host to preview worker processes. It finds Java and FXML sources through a
 * build snapshot's source roots, starts builds, and asks workers for binding metadata, example
 * lists, interactive windows and rendered images. Workers are reached in two ways. execute runs a
 * one-shot request on a fresh worker that is always closed afterwards, and keeps its result only
 * while a generation token still matches. executeRetained sends render and interactive requests
 * through a LatestSession keyed by snapshot, example, drafts and mode, and keeps a result only
 * while its request id is still the latest. cancel() advances both counters, so work still running
 * when it is called cannot complete successfully.
 */
package de.welredex.fxdesigner.workflow;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.welredex.fxdesigner.build.BuildRefresh;
import de.welredex.fxdesigner.build.SnapshotStore;
import de.welredex.fxdesigner.contracts.DocumentSnapshot;
import de.welredex.fxdesigner.host.HostServices;
import de.welredex.fxdesigner.protocol.BindingMetadata;
import de.welredex.fxdesigner.protocol.LayoutMetrics;
import de.welredex.fxdesigner.protocol.PreviewMessages;
import de.welredex.fxdesigner.protocol.WireProtocol;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * generation, active and closed are written only under this instance's monitor. The constructor
 * registers the instance with the host lifecycle.
 */
public final class DesignerWorkflow implements AutoCloseable
    {
    /**
     * One example reported by a DISCOVER reply. viewResource is a '/'-separated path relative to a
     * source root, and examplesFor matches against it.
     */
    public record Example( String id, String label, String viewResource, String componentPackage ) {}

    /**
     * One rendered node. rgba holds width*height*4 bytes, revisions is the map sent with the
     * request, snapshot and session come from the RENDER reply's identity, and metrics come from
     * the preceding MEASURE reply.
     */
    public record Image( String node, int width, int height, byte[] rgba, Map<String,Long> revisions,
            String snapshot, LayoutMetrics metrics, String session )
      {
      /**
       * rgba and revisions are copied on entry, and rgba again on access, so no holder can alter a
       * shared image.
       */
      public Image { rgba = rgba.clone(); revisions = Map.copyOf( revisions ); }
      @Override public byte[] rgba() { return rgba.clone(); }
      }

    private final HostServices host;
    /**
     * Real directory of the configuration file. Drafts outside it are ignored by currentBuildId,
     * bindingDetails and examplesFor.
     */
    private final Path reactor;
    private final BuildRefresh build;
    /**
     * Fixed build request made from the configuration, selected context and Maven path. Its
     * context() selects the last successful snapshot.
     */
    private final BuildRefresh.Request request;
    /**
     * Immutable copy handed to every worker start, for both one-shot and retained workers.
     */
    private final List<Path> tools;
    private final Consumer<String> log;
    /**
     * Holds the retained worker used by render and interactive requests. PreviewWorker::healthy is
     * passed to it as its health check.
     */
    private final LatestSession<PreviewWorker> rendering = new LatestSession<>( PreviewWorker::healthy );
    /**
     * Each executeRetained call takes the next value, and cancel() also increments it. A retained
     * request keeps its result only while its value is still the current one.
     */
    private final AtomicLong renderRequests = new AtomicLong();
    /**
     * -1 means no rendering worker is current.
     */
    private volatile long renderingPid = -1L;
    public long renderingPid() { return renderingPid; }
    /**
     * In executeRetained the drafts are sorted by URI string before this key is built. The same
     * draft set in any order therefore gives an equal key.
     */
    private record RenderKey( String snapshot, String example, List<DocumentSnapshot> drafts, boolean lastSuccessful )
      {}
    /**
     * The one-shot worker currently run by execute, kept so cancel() can close it. It is null when
     * no one-shot request holds a worker.
     */
    private PreviewWorker active;
    /**
     * Incremented only by cancel(). execute and interactive capture it at the start and abandon
     * their result if it has changed.
     */
    private volatile long generation;
    /**
     * Set once by close(). After that, execute and executeRetained refuse new work.
     */
    private boolean closed;

    /**
     * toRealPath throws if the configuration's directory does not exist, so construction fails
     * before anything is registered. Registration with the host lifecycle is the last step, after
     * every field is set.
     */
    public DesignerWorkflow( HostServices host, Path configuration, String selectedContext, Path maven,
            List<Path> tools, Consumer<String> log ) throws Exception
      {
      this.host = host;
      // The reactor is the real path of the configuration's directory. Draft URIs are compared
      // against it by path prefix.
      this.reactor = configuration.toAbsolutePath().getParent().toRealPath();
      this.tools = List.copyOf( tools );
      this.log = log;
      this.request = new BuildRefresh.Request( configuration, selectedContext, maven );
      // Snapshots are kept under .welredex-fx-designer beside the configuration. bindingDetails
      // and examplesFor exclude drafts under that same directory.
      build = new BuildRefresh( host, new SnapshotStore(
          configuration.toAbsolutePath().getParent().resolve( ".welredex-fx-designer/snapshots" ) ) );
      host.lifecycle().own( this );
      }

    /**
     * Accepts only dotted Java identifiers. For example, "com.x.View" becomes com/x/View.java
     * under each root in the last successful snapshot. The lookup runs on the common fork-join
     * pool, and checked exceptions reach the caller wrapped in CompletionException.
     */
    public CompletionStage<URI> javaSource( String className )
      { if( className == null || !className.matches( "[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*" ) )
          return CompletableFuture.failedFuture( new IllegalArgumentException( "Invalid Java type" ) );
        return CompletableFuture.supplyAsync( () ->
          { try ( var lease = build.previewLastSuccessful( request.context() ) )
            {
            // The "sourceRoots" detail is a JSON array of path strings, parsed with Jackson.
            var roots = new ObjectMapper().readValue( lease.snapshot().details()
                .get( "sourceRoots" ), String[].class );
            var matches = new LinkedHashSet<URI>();
            for( var root : roots )
              {
              var path = Path.of( root ).resolve( className.replace( '.', '/' ) + ".java" );
              // Real paths are collected, so two roots reaching the same file count once.
              if( Files.isRegularFile( path ) ) matches.add( path.toRealPath().toUri() );
              }
            // Fails when no root or more than one distinct file holds the class.
            if( matches.size() != 1 ) throw new IllegalStateException( "No unique Java source for " + className );
            return matches.iterator().next();
            }
          catch( Exception error ) { throw new CompletionException( error ); }
          } ); }

    /**
     * origin is the file path for a source-root match, or a "build id / jar!/resource" string for
     * an entry extracted from a jar. editable reflects whether the file is writable, and extracted
     * entries are always false.
     */
    public record ComponentSource( URI document, String origin, boolean editable )
      {
      @Override public String toString() { return ( editable ? "Source: " : "Read-only: " ) + origin; }
      }

    /**
     * Succeeds only with exactly one source. Two writable roots holding the same FXML, or two jars
     * with different content, both fail.
     */
    public CompletionStage<URI> componentSource( String component )
      { return componentSources( component ).thenApply( sources ->
        { if( sources.size() != 1 ) throw new IllegalStateException(
            "Component has no unique source: " + component );
        return sources.getFirst().document();
        } ); }

    /**
     * Maps the class name to an FXML resource, so a.b.Card becomes a/b/Card.fxml. Results are
     * keyed by URI, so identical content from two jars yields one entry.
     */
    public CompletionStage<List<ComponentSource>> componentSources( String className )
      { if( !className.matches( "[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*" ) )
          return CompletableFuture.failedFuture( new IllegalArgumentException( "Invalid Component class name" ) );
        return CompletableFuture.supplyAsync( () -> { try( var lease = build.previewLastSuccessful(
            request.context() ) )
          { var resource = className.replace( '.', '/' ) + ".fxml";
            var roots = new ObjectMapper().readValue( lease.snapshot().details().get( "sourceRoots" ),
                String[].class );
            var sources = new LinkedHashMap<URI,ComponentSource>();
            for( var root : roots )
              { var path = Path.of( root ).resolve( resource );
                if( Files.isRegularFile( path ) )
                  { var uri = path.toRealPath().toUri();
                    sources.put( uri, new ComponentSource( uri, path.toString(), Files.isWritable( path ) ) );
                  }
              }
            // Source roots take precedence. All matching roots are returned, and jars are
            // consulted only when none match.
            if( !sources.isEmpty() ) return List.copyOf( sources.values() );
            // Fall back to FXML packaged in runtime jars, extracted read-only by content hash
            for( var runtime : lease.runtime() )
              { if( Files.isDirectory( runtime ) ) continue;
                try( var jar = new java.util.zip.ZipFile( runtime.toFile() ) )
                  { var entry = jar.getEntry( resource ); if( entry == null ) continue;
                    byte[] bytes; try( var input = jar.getInputStream( entry ) )
                      { bytes = input.readNBytes( 1_048_577 ); }
                    if( bytes.length > 1_048_576 ) throw new java.io.IOException( "Component source exceeds 1 MiB" );
                    // The extraction directory is named by the SHA-256 of the content, so
                    // different bytes for one resource never share a file and identical bytes
                    // reuse it.
                    var digest = HexFormat.of().formatHex( MessageDigest.getInstance( "SHA-256" ).digest( bytes ) );
                    var target = request.configuration().toAbsolutePath().getParent().resolve( ".welredex-fx-designer/sources" )
                        .resolve( digest ).resolve( resource ); Files.createDirectories( target.getParent() );
                    // An existing extraction is never rewritten. CREATE_NEW fails rather than
                    // overwrites if another call created the file after the exists check. New
                    // files are then made read-only for all users.
                    if( !Files.exists( target ) ) { Files.write( target, bytes, StandardOpenOption.CREATE_NEW );
                      if( !target.toFile().setWritable( false, false ) )
                        throw new java.io.IOException( "Cannot protect dependency source" ); }
                    // For example, "build b7 / lib.jar!/a/b/Card.fxml". Here b7 is the snapshot
                    // id.
                    var origin = "build " + lease.snapshot().id() + " / " + runtime.getFileName() + "!/" + resource;
                    // The origin sidecar is rewritten on every lookup, so it names the build that
                    // most recently resolved this content.
                    Files.writeString( target.resolveSibling( target.getFileName() + ".origin" ), origin );
                    sources.put( target.toUri(), new ComponentSource( target.toUri(), origin, false ) ); } }
            // Reached only when no source root and no jar held the resource.
            if( sources.isEmpty() )
              throw new IllegalStateException( "No Component FXML in captured sources/runtime: " + className );
            return List.copyOf( sources.values() ); }
        catch( Exception error ) { throw new CompletionException( error ); } } ); }

    /**
     * Calls cancel() first, which supersedes in-flight preview requests. It then starts a build
     * for the given revisions and forwards each output line to the log.
     */
    public BuildRefresh.Run build( Map<URI, Long> revisions )
      { cancel(); return build.start( request, revisions, line -> log.accept( line.line() ) ); }

    /**
     * Gathers the opened document plus the FXML drafts inside the reactor, leases the current
     * snapshot for that set, and returns its id. The lease is closed before the id is returned.
     */
    public CompletionStage<String> currentBuildId( URI openedDocument )
      { return host.documents().snapshots().thenCompose( drafts -> CompletableFuture.supplyAsync( () ->
          { var documents = new HashSet<URI>(); documents.add( openedDocument );
            drafts.stream().map( DocumentSnapshot::document )
                .filter( uri -> uri.toString().endsWith( ".fxml" ) && Path.of( uri ).startsWith( reactor ) )
                .forEach( documents::add );
            try( var lease = build.previewCurrent( request, documents ) )
              { return lease.snapshot().id(); }
            catch( Exception error ) { throw new CompletionException( error ); } } ) ); }

    /**
     * Same as bindingDetails with an empty control and property.
     */
    public CompletionStage<BindingMetadata> bindings( boolean lastSuccessful, DocumentSnapshot document,
            String path, String direction )
      { return bindingDetails( lastSuccessful, document, path, direction, "", "" ); }

    /**
     * Overlays the reactor's FXML drafts, with the given document taking precedence, on a one-shot
     * worker and asks it for BINDINGS with a 15 s timeout. The revisions map is keyed by URI
     * string in overlay order.
     */
    public CompletionStage<BindingMetadata> bindingDetails( boolean lastSuccessful, DocumentSnapshot document,
            String path, String direction, String control, String property )
      { return host.documents().snapshots().thenCompose( drafts ->
        { var overlays = new LinkedHashMap<URI,DocumentSnapshot>();
          drafts.stream().filter( draft -> draft.document().toString().endsWith( ".fxml" )
              && Path.of( draft.document() ).startsWith( reactor )
              && !Path.of( draft.document() ).startsWith( reactor.resolve( ".welredex-fx-designer" ) ) )
              .forEach( draft -> overlays.put( draft.document(), draft ) );
          // The given document replaces any draft with the same URI. LinkedHashMap keeps that URI
          // at its original insertion position.
          overlays.put( document.document(), document );
          var revisions = new LinkedHashMap<String,Long>();
          overlays.values().forEach( draft -> revisions.put( draft.document().toString(), draft.revision() ) );
          // execute calls cancel(), so a new bindings request supersedes any earlier bindings,
          // discover or render request.
          return execute( lastSuccessful, List.copyOf( overlays.values() ), worker ->
            { var packet = worker.request( WireProtocol.Operation.BINDINGS, revisions, 0, 0,
                  PreviewMessages.encode( Map.of( "fxml", document.text(), "path", path, "direction", direction,
                  "control", control, "property", property, "resource", worker.resource( document.document() ) ) ),
                  java.time.Duration.ofSeconds( 15 ) );
              // Each draft must still be at the revision sent. Otherwise the metadata would
              // describe text that no longer exists, so the result is cancelled.
              for( var draft : overlays.values() )
                try( var opened = host.documents().open( draft.document() ).toCompletableFuture().get() )
                  { if( opened.snapshot().toCompletableFuture().get().revision() != draft.revision() )
                      throw new CancellationException( "Draft changed during discovery" ); }
              // Decoding happens only after every draft's revision has been confirmed.
              return BindingMetadata.decode( PreviewMessages.decode( packet.payload() ) ); }
            ); } ); }

    /**
     * Public form: keeps only examples from the configured provider class and uses no drafts.
     */
    public CompletionStage<List<Example>> discover( boolean lastSuccessful )
      { return discover( lastSuccessful, false, List.of() ); }

    /**
     * all is true only when called from examplesFor. drafts are overlaid on the worker's snapshot.
     */
    private CompletionStage<List<Example>> discover( boolean lastSuccessful, boolean all,
            List<DocumentSnapshot> drafts )
      { return execute( lastSuccessful, drafts, worker ->
        { var packet = worker.request( WireProtocol.Operation.DISCOVER, Map.of(), 0, 0,
              new byte[0], java.time.Duration.ofSeconds( 15 ) );
          var data = PreviewMessages.decode( packet.payload() );
          // Only metadata format "1" is accepted, and at most 1024 examples.
          if( !"1".equals( data.get( "format" ) ) )
            throw new IllegalArgumentException( "Unsupported metadata version" );
          // A missing or non-numeric count makes parseInt throw, which fails the request.
          var count = Integer.parseInt( data.get( "count" ) );
          if( count < 0 || count > 1024 ) throw new IllegalArgumentException( "Invalid example count" );
          var result = new ArrayList<Example>();
          var context = worker.context();
          for( var index = 0; index < count; index++ )
            { var prefix = "example." + index + ".";
              var id = data.get( prefix + "id" );
              // With all, the provider filter is dropped. An empty configured example list admits
              // every id.
              if( ( all || context.preview().provider().equals( data.get( prefix + "providerClass" ) ) )
                  && ( context.preview().examples().isEmpty() || context.preview().examples().contains( id ) ) )
                result.add( new Example( id, data.get( prefix + "label" ),
                    data.get( prefix + "viewResource" ), data.get( prefix + "componentPackage" ) ) ); }
          return List.copyOf( result ); } ); }

    /**
     * Discovers examples from every provider with the reactor's FXML drafts overlaid. It then
     * keeps only those whose viewResource equals the FXML's path relative to a source root. The
     * roots always come from the last successful snapshot, whatever lastSuccessful says.
     */
    public CompletionStage<List<Example>> examplesFor( boolean lastSuccessful, URI fxml )
      { return host.documents().snapshots().thenCompose( drafts -> discover( lastSuccessful, true,
            drafts.stream().filter( draft -> draft.document().toString().endsWith( ".fxml" )
                && Path.of( draft.document() ).startsWith( reactor )
                && !Path.of( draft.document() ).startsWith( reactor.resolve( ".welredex-fx-designer" ) ) )
                .toList() ) )
          .thenApply( all ->
        { try( var lease = lease( true, List.of() ) )
            { var roots = new ObjectMapper().readValue( lease.snapshot().details()
                  .get( "sourceRoots" ), String[].class );
              // Throws if the FXML does not exist. Roots are compared by real path, and separators
              // are normalised to '/' to match viewResource. For example, root /p/res and file
              // /p/res/app/View.fxml give "app/View.fxml".
              var file = Path.of( fxml ).toRealPath();
              // A set, because nested roots give several relative paths. For example, roots /p and
              // /p/res give "res/app/View.fxml" and "app/View.fxml", and either may match.
              var relative = new HashSet<String>();
              for( var root : roots )
                if( Files.isDirectory( Path.of( root ) ) )
                  { var base = Path.of( root ).toRealPath();
                    if( file.startsWith( base ) )
                      relative.add( base.relativize( file ).toString()
                          .replace( java.io.File.separatorChar, '/' ) ); }
              return all.stream().filter( example -> relative.contains( example.viewResource() ) ).toList(); }
          catch( Exception error ) { throw new CompletionException( error ); } } ); }


    /**
     * Pid of the worker showing the interactive window, or -1 when none. cancel() resets it.
     */
    private volatile long interactivePid = -1L;
    /**
     * Runs when the interactive worker exits on its own. The default does nothing.
     */
    private volatile Runnable interactiveClosed = () -> {};

    public void onInteractiveClosed( Runnable listener )
      { interactiveClosed = java.util.Objects.requireNonNull( listener ); }

    /**
     * Captures the generation before queuing. A cancel() while the window request is in flight
     * then prevents the worker from being recorded as interactive.
     */
    public CompletionStage<Void> interactive( boolean lastSuccessful, String example,
            List<DocumentSnapshot> drafts )
      { final long startedGeneration; synchronized( this ) { startedGeneration = generation; }
        return executeRetained( lastSuccessful, example, drafts, worker ->
          { var revisions = new TreeMap<String,Long>();
            drafts.forEach( draft -> revisions.put( draft.document().toString(), draft.revision() ) );
            // The window is already shown by this worker process, so no second INTERACTIVE request
            // is sent.
            if( interactivePid == worker.pid() ) return null;
            // The window is requested at 640x480. The timeout comes from the context's preview
            // settings.
            worker.request( WireProtocol.Operation.INTERACTIVE, revisions, 640, 480,
                PreviewMessages.encode( Map.of( "example", example, "node", "" ) ),
                java.time.Duration.ofSeconds( worker.context().preview().requestTimeoutSeconds() ) );
            synchronized( DesignerWorkflow.this )
              { if( generation != startedGeneration ) throw new CancellationException();
                interactivePid = worker.pid(); }
            var pid = worker.pid();
            // When the interactive window's process ends on its own, reset and notify the listener
            worker.exited().thenRun( () ->
              { if( generation == startedGeneration && interactivePid == pid )
                { cancel(); interactiveClosed.run(); } } );
            return null; } ); }

    /**
     * Requested pixel size of one node, validated in renderImages.
     */
    public record Size( int width, int height ) {}
    /**
     * Lets work throw checked exceptions. execute and executeRetained turn them into a failed
     * result.
     */
    private interface Work<T> { T run( PreviewWorker worker ) throws Exception; }

    /**
     * A one-node batch. The single image comes back as the first list element.
     */
    public CompletionStage<Image> render( boolean lastSuccessful, String example, String node,
            int width, int height, List<DocumentSnapshot> drafts )
      { return renderImages( lastSuccessful, example, Map.of( node,
            new Size( width, height ) ), drafts ).thenApply( images -> images.getFirst() ); }

    /**
     * Validates the whole batch before any work starts. At most 128 nodes are allowed, each with
     * 1..8192 per side.
     */
    public CompletionStage<List<Image>> renderImages( boolean lastSuccessful, String example,
            Map<String,Size> nodes, List<DocumentSnapshot> drafts )
      { var requested = new LinkedHashMap<>( nodes ); var capturedDrafts = List.copyOf( drafts );
        if( requested.isEmpty() || requested.size() > 128 )
          return CompletableFuture.failedFuture( new IllegalArgumentException( "Invalid render node count" ) );
        // Pixels are RGBA at 4 bytes each. One image may use at most 16 MiB, so 2048x2048
        // (16,777,216 bytes) passes, but 4096x4096 fails even though each side is within 8192. The
        // whole batch may use at most 64 MiB, four such images.
        long bytes = 0; for( var value : requested.values() )
          { if( value.width() < 1 || value.height() < 1 || value.width() > 8192 || value.height() > 8192
                || (long)value.width() * value.height() * 4 > WireProtocol.MAX_IMAGE )
              return CompletableFuture.failedFuture( new IllegalArgumentException( "Invalid render dimensions" ) );
            // Products are computed as long, so large sides cannot overflow int before the limits
            // are checked.
            bytes += (long)value.width() * value.height() * 4; }
        if( bytes > 67_108_864 )
          return CompletableFuture.failedFuture( new IllegalArgumentException( "Render batch exceeds 64 MiB" ) );
        return executeRetained( lastSuccessful, example, capturedDrafts, worker ->
          { var revisions = new TreeMap<String,Long>(); capturedDrafts.forEach( draft ->
                revisions.put( draft.document().toString(), draft.revision() ) );
            // Each Image copies rgba and revisions, so the shared revisions map cannot leak into
            // results.
            var images = new ArrayList<Image>();
            for( var entry : requested.entrySet() )
              { var size = entry.getValue(); var node = entry.getKey();
                // MEASURE runs first, and RENDER targets the occurrence it reports, so the image
                // and metrics describe the same node.
                var metricsPacket = worker.request( WireProtocol.Operation.MEASURE, revisions, size.width(),
                    size.height(), PreviewMessages.encode( Map.of( "example", example, "node", node ) ),
                    java.time.Duration.ofSeconds( worker.context().preview().requestTimeoutSeconds() ) );
                var metrics = LayoutMetrics.decode( PreviewMessages.decode( metricsPacket.payload() ) );
                var packet = worker.request( WireProtocol.Operation.RENDER, revisions, size.width(),
                    size.height(), PreviewMessages.encode( Map.of( "example", example,
                    "node", metrics.occurrence() ) ),
                    java.time.Duration.ofSeconds( worker.context().preview().requestTimeoutSeconds() ) );
                images.add( new Image( node, size.width(), size.height(), packet.payload(), revisions,
                    packet.identity().snapshot(), metrics, packet.identity().session() ) ); }
            // Revisions are verified after all images, so one changed draft discards the whole
            // batch.
            for( var draft : capturedDrafts ) try( var opened =
                  host.documents().open( draft.document() ).toCompletableFuture().get() )
              { if( opened.snapshot().toCompletableFuture().get().revision() != draft.revision() )
                  throw new CancellationException( "Draft changed during rendering" ); }
            return List.copyOf( images ); } ); }

    /**
     * Last-successful leases ignore drafts. Current leases are built for the set of draft URIs.
     */
    private SnapshotStore.Lease lease( boolean lastSuccessful,
            List<DocumentSnapshot> drafts ) throws Exception
      { return lastSuccessful ? build.previewLastSuccessful( request.context() ) : build.previewCurrent(
          request, drafts.stream().map( DocumentSnapshot::document )
              .collect( java.util.stream.Collectors.toSet() ) ); }

    /**
     * Works in two stages. First a snapshot is leased just to build the RenderKey, and that lease
     * is closed. Then, under the monitor, the request is dropped if superseded and otherwise
     * submitted to the retained session with a worker factory and the work.
     */
    private <T> CompletionStage<T> executeRetained( boolean lastSuccessful, String example,
            List<DocumentSnapshot> drafts, Work<T> work )
      { final var id = renderRequests.incrementAndGet();
        return CompletableFuture.supplyAsync( () ->
          { try( var lease = lease( lastSuccessful, drafts ) )
              { return new RenderKey( lease.snapshot().id(), example,
                    drafts.stream().sorted( java.util.Comparator.comparing(
                        draft -> draft.document().toString() ) ).toList(), lastSuccessful ); }
            catch( Exception error ) { throw new CompletionException( error ); } } )
          .thenCompose( key ->
          { synchronized( this )
              { // Only the most recent render request may proceed
                // Cancellation was checked under this monitor against the id taken at entry. Any
                // later request or cancel() increments the counter and supersedes this one.
                if( closed || renderRequests.get() != id )
                  return CompletableFuture.failedFuture( new CancellationException( "Superseded" ) );
                return rendering.submit( key, () ->
                { var lease = lease( lastSuccessful, drafts );
                  if( !lease.snapshot().id().equals( key.snapshot() ) )
                    { lease.close(); throw new CancellationException( "Build changed during worker startup" ); }
                  return new PreviewWorker( new DraftOverlay( lease, drafts ) ); },
                  worker ->
                    { worker.ensureStarted( tools, log ); renderingPid = worker.pid(); var value = work.run( worker );
                      // Checked again after the work, because a newer request may have arrived
                      // while it ran.
                      if( id != renderRequests.get() ) throw new CancellationException( "Superseded" );
                      return value; }
                  ); } } ); }

    /**
     * One-shot path. It cancels earlier work, captures the generation as a token, and runs on a
     * virtual thread: lease, create worker, register as active, start, run the work, and complete
     * only if the token still matches.
     */
    private <T> CompletionStage<T> execute( boolean lastSuccessful, List<DocumentSnapshot> drafts,
            Work<T> work )
      { cancel();
        final long token; synchronized( this ) { if( closed )
            return CompletableFuture.failedFuture(
                new IllegalStateException( "Designer closed" ) ); token = generation; }
        var result = new CompletableFuture<T>();
        // Completion is driven manually through result, because the outcome is set inside a
        // synchronized check.
        Thread.ofVirtual().start( () ->
          { PreviewWorker worker = null;
            try
              { var lease = lastSuccessful ? build.previewLastSuccessful( request.context() )
                    : build.previewCurrent( request, drafts.stream().map( DocumentSnapshot::document )
                        .collect( java.util.stream.Collectors.toSet() ) );
                worker = new PreviewWorker( new DraftOverlay( lease, drafts ) );
                // Registered under the monitor so that cancel() can close it. A request cancelled
                // meanwhile never registers.
                synchronized( DesignerWorkflow.this )
                  { if( closed || token != generation ) throw new CancellationException();
                    active = worker; }
                // An effectively final copy, so the watchdog lambda can capture the worker.
                var owned = worker;
                // Kill the worker if the one-shot request takes too long
                var watchdog = Thread.ofVirtual().start( () ->
                  { try { Thread.sleep( 45_000 ); owned.close(); }
                    catch( InterruptedException ignored ) {} } );
                try { worker.start( tools, log ); var value = work.run( worker );
                  synchronized( DesignerWorkflow.this )
                    { if( closed || token != generation ) throw new CancellationException();
                      result.complete( value ); } }
                finally { watchdog.interrupt(); }
              }
            catch( Throwable error ) { result.completeExceptionally( error ); }
            finally
              { if( worker != null ) worker.close();
                // Cleared only if still this worker, so a newer execute's worker stays registered.
                synchronized( DesignerWorkflow.this )
                  { if( active == worker ) active = null; } }
            } );
        return result; }

    /**
     * Supersedes everything: both counters advance, both pids reset, the retained session is
     * cancelled, and the one-shot worker is closed in the background.
     */
    public synchronized void cancel()
      { generation++; renderRequests.incrementAndGet(); interactivePid = -1L; rendering.cancel(); renderingPid = -1L;
        var old = active; active = null;
        // The old worker is closed on its own thread, so close() does not run while holding this
        // monitor.
        if( old != null ) Thread.ofVirtual().start( old::close ); }

    /**
     * Idempotent. After it returns, execute fails with "Designer closed" and executeRetained with
     * "Superseded".
     */
    @Override
    public synchronized void close()
      { if( closed ) return; closed = true; cancel(); rendering.close(); build.close(); }
    }
