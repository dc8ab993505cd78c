/*
 * Drives LatestSession with Worker resources that record when they are closed. Submissions name a
 * key, a factory for the resource and a task. The first test holds a task on a latch to show that
 * only the newest submission for a key runs, on the same resource. The second shows the resource
 * being closed and rebuilt when the key changes, a task fails or the health check rejects it, and
 * that a closed session refuses further work.
 */
package de.welredex.fxdesigner.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LatestSessionTest {
	/**
	 * A resource whose closed latch reaches zero on close, so a count of 0 means closed. healthy
	 * feeds the session's health predicate in the second test.
	 */
	static final class Worker implements AutoCloseable {
		final String key;
		volatile boolean healthy = true;
		final CountDownLatch closed = new CountDownLatch(1);
		Worker(String key) { this.key = key; }
		@Override public void close() { closed.countDown(); }
	}

	/**
	 * Every Worker the factories create, which lets the tests count resources and compare
	 * identities.
	 */
	private final List<Worker> opened = new CopyOnWriteArrayList<>();

	private LatestSession.Factory<Worker> factory(String key) {
		return () -> { var worker = new Worker(key); opened.add(worker); return worker; };
	}

	private static <T> T get(CompletionStage<T> stage) throws Exception { return stage.toCompletableFuture().get(20, TimeUnit.SECONDS); }

	@Test
	void runsOnlyTheLatestSubmissionOnTheResourceOfItsKey() throws Exception {
		try (var session = new LatestSession<Worker>()) {
			var started = new CountDownLatch(1);
			var release = new CountDownLatch(1);
			// The first task signals that it started, then blocks until release is counted down,
			// so the next two submissions arrive while it runs.
			var running = session.submit("a", factory("a"), worker -> { started.countDown(); release.await(); return worker; });
			assertTrue(started.await(20, TimeUnit.SECONDS));
			var replaced = session.submit("a", factory("a"), worker -> worker);
			var latest = session.submit("a", factory("a"), worker -> worker);
			release.countDown();
			assertThrows(CancellationException.class, () -> get(replaced));
			// Even though it had already started, the running submission's stage is cancelled once
			// a newer one exists for the same key.
			assertThrows(CancellationException.class, () -> get(running));
			assertSame(opened.get(0), get(latest));
			// All three submissions for key "a" used one Worker, so the factory ran only once.
			assertEquals(1, opened.size());
		}
		// Closing the session with try-with-resources closes the Worker it still holds.
		assertTrue(opened.get(0).closed.await(20, TimeUnit.SECONDS));
	}

	@Test
	void replacesTheResourceOnNewKeyFailureOrIllHealthAndRefusesWorkWhenClosed() throws Exception {
		var session = new LatestSession<Worker>(worker -> worker.healthy);
		var a = get(session.submit("a", factory("a"), worker -> worker));
		var b = get(session.submit("b", factory("b"), worker -> worker));
		// Switching to key "b" closes the Worker made for "a".
		assertTrue(a.closed.await(20, TimeUnit.SECONDS));
		var failure = assertThrows(ExecutionException.class, () -> get(session.submit("b", factory("b"), worker -> {
			throw new IllegalStateException("worker died"); })));
		assertInstanceOf(IllegalStateException.class, failure.getCause());
		// The failing task got the Worker b closed, so its latch is already at 0.
		assertEquals(0, b.closed.getCount());
		var fresh = get(session.submit("b", factory("b"), worker -> worker));
		assertTrue(fresh != b);
		fresh.healthy = false;
		assertTrue(get(session.submit("b", factory("b"), worker -> worker)) != fresh);
		// The Worker that failed the health check was closed and replaced.
		assertEquals(0, fresh.closed.getCount());
		// A factory that throws surfaces as a failed stage with that cause.
		assertThrows(ExecutionException.class, () -> get(session.submit("c", () -> { throw new IllegalStateException("no java"); },
				worker -> worker)));
		session.close();
		// After close, a new submission fails with IllegalStateException.
		assertInstanceOf(IllegalStateException.class, assertThrows(ExecutionException.class,
				() -> get(session.submit("c", factory("c"), worker -> worker))).getCause());
	}
}
