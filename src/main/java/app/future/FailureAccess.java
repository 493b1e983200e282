package app.future;

/**
 * Base for objects that can report a failure cause through {@link FutureFailures}.
 */
public abstract class FailureAccess
{
	/**
	 * This constructor is for use by subclasses.
	 */
	protected FailureAccess()
	{
	}
	
	/**
	 * Implemented by subclasses to report their failure cause.
	 */
	protected abstract Throwable tryInternalFastPathGetFailure();
}
