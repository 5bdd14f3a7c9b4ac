package com.mivorio.dev641680.app723642;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so PendingIntents made with them don't
 * replace one another.
 */
final class IdGenerator {
	/**
	 * The first id handed out is 1001. The counter is atomic, so two threads never get the same
	 * id.
	 */
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	private IdGenerator() {
	}

	static int next() {
		return lastId.incrementAndGet();
	}
}
