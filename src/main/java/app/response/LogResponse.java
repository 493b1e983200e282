/*
 * Immutable response value that carries how long to wait before the next request, with value
 * equality on that wait.
 */
package app.response;

final
class LogResponse extends ServerResponse {
	private final long nextRequestWaitMillis;

	LogResponse(final long nextRequestWaitMillis) {
		this.nextRequestWaitMillis = nextRequestWaitMillis;
	}

	@Override
	public long getNextRequestWaitMillis() {
		return nextRequestWaitMillis;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		// Equality holds for any ServerResponse with the same wait, not only another LogResponse.
		if (!(o instanceof ServerResponse)) return false;
		final ServerResponse other = (ServerResponse) o;
		return this.nextRequestWaitMillis == other.getNextRequestWaitMillis();
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit wait into an int by xoring its high and low halves. For example,
		// (1L<<32)|5 gives 1^5 = 4, and 1000003 ^ 4 = 1000007.
		return 1000003 ^ (int) (nextRequestWaitMillis ^ (nextRequestWaitMillis >>> 32));
	}

	@Override
	public String toString() {
		return "LogResponse{" +
			"nextRequestWaitMillis=" + nextRequestWaitMillis +
			"}";
	}
}
