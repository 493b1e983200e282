package app.future;

/** Static access to the failure cause of a {@link FailureAccess}. */
public abstract class FutureFailures
{
	/**
	 * Returns the cause of {@code future}'s failure.
	 */
	public static Throwable failureOf(FailureAccess future)
	{
		// The call is made directly on the argument, so a null future throws a
		// NullPointerException.
		return future.tryInternalFastPathGetFailure();
	}
}
