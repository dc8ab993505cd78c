/*
 * Serialises submitted work onto one virtual drain thread and keeps only the newest job.
 * Submitting cancels the job still waiting and, when the key changes, detaches the cached resource
 * and closes it asynchronously. A running job whose revision is no longer current has its result
 * replaced by a CancellationException. The resource is reused across jobs with the same key while
 * the health predicate accepts it. Cancel and close bump the revision, so any job in flight ends
 * cancelled.
 */
package de.welredex.fxdesigner.workflow;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

/**
 * Runs only the most recently submitted work, reusing one resource per key. Pending work that is
 * replaced before it runs is cancelled.
 */
@RequiredArgsConstructor
public final class LatestSession<R extends AutoCloseable> implements AutoCloseable {
	private final Predicate<R> healthy;
	/**
	 * At most one job waits; a newer submit replaces it.
	 */
	private Job<R, ?> pending;
	private R resource;
	private Object resourceKey;
	/**
	 * Bumped by submit and cancel; a job counts as current only while this equals its own
	 * revision.
	 */
	private long revision;
	private boolean draining;
	private boolean closed;

	public LatestSession() {
		this(value -> true);
	}

	public <T> CompletionStage<T> submit(Object key, Factory<R> factory, Work<R, T> work) {
		R replaced = null;
		CompletableFuture<T> result = new CompletableFuture<>();
		Job<R, ?> obsolete;
		boolean start;
		synchronized (this) {
			if (closed) {
				return CompletableFuture.failedFuture(new IllegalStateException("Session closed"));
			}
			obsolete = pending;
			if (resource != null && !key.equals(resourceKey)) {
				replaced = resource;
				resource = null;
				resourceKey = null;
			}
			pending = new Job<>(key, factory, work, result, ++revision);
			// A thread is started only when no drain loop is running; a running loop picks up the
			// new job itself.
			start = !draining;
			draining = true;
		}
		if (obsolete != null) {
			obsolete.result.completeExceptionally(new CancellationException("Superseded"));
		}
		closeAsync(replaced);
		if (start) {
			Thread.ofVirtual().start(this::drain);
		}
		return result;
	}

	private void drain() {
		while (true) {
			Job<R, ?> job;
			synchronized (this) {
				job = pending;
				pending = null;
				if (job == null) {
					draining = false;
					return;
				}
			}
			run(job);
		}
	}

	private <T> void run(Job<R, T> job) {
		R current = null;
		try {
			synchronized (this) {
				// Example: A (revision 1) is running when B (revision 2) is submitted; after A's
				// work returns, 1 != 2, so A's future completes with a CancellationException and
				// the drain loop runs B.
				if (closed || job.revision != revision) {
					throw new CancellationException();
				}
				if (job.key.equals(resourceKey) && resource != null && healthy.test(resource)) {
					current = resource;
				}
			}
			if (current == null) {
				disposeResource();
				current = job.factory.open();
				final R opened = current;
				boolean obsolete;
				synchronized (this) {
					obsolete = closed || job.revision != revision;
					if (!obsolete) {
						resource = opened;
						resourceKey = job.key;
					}
				}
				// An opened resource that no longer belongs to a current job is closed instead of
				// cached.
				if (obsolete) {
					closeResource(opened);
					throw new CancellationException();
				}
			}
			// The work runs outside the lock, so submit and cancel stay responsive while it runs.
			T value = job.work.run(current);
			synchronized (this) {
				if (closed || job.revision != revision) {
					throw new CancellationException("Superseded");
				}
			}
			job.result.complete(value);
		} catch (Throwable failure) {
			// A failed open or failed work drops the cached resource so the next job opens a fresh
			// one; cancellations keep it.
			if (!(failure instanceof CancellationException)) {
				disposeResource();
			}
			job.result.completeExceptionally(failure);
		}
	}

	private void disposeResource() {
		R old;
		synchronized (this) {
			old = resource;
			resource = null;
			resourceKey = null;
		}
		closeResource(old);
	}

	private static void closeResource(AutoCloseable value) {
		if (value != null) {
			try {
				value.close();
			} catch (Exception e) {
				// Closing is best-effort.
			}
		}
	}

	private static void closeAsync(AutoCloseable value) {
		if (value != null) {
			Thread.ofVirtual().start(() -> closeResource(value));
		}
	}

	public void cancel() {
		Job<R, ?> obsolete;
		R old;
		synchronized (this) {
			revision++;
			obsolete = pending;
			pending = null;
			old = resource;
			resource = null;
			resourceKey = null;
		}
		if (obsolete != null) {
			obsolete.result.completeExceptionally(new CancellationException());
		}
		closeAsync(old);
	}

	@Override
	public void close() {
		// Setting closed first makes every later submit fail at once.
		synchronized (this) {
			closed = true;
		}
		cancel();
	}

	public interface Factory<R> {
		R open() throws Exception;
	}

	public interface Work<R, T> {
		T run(R current) throws Exception;
	}

	@RequiredArgsConstructor
	private static final class Job<R, T> {
		final Object key;
		final Factory<R> factory;
		final Work<R, T> work;
		final CompletableFuture<T> result;
		final long revision;
	}
}
