package dev.bratalin.meeseeks.runtime.types

/**
 * Exception signalling a validation failure that is permanent.
 *
 * @param message Human-readable error message describing the validation failure
 * @param cause The underlying [Throwable] that caused this exception, if any
 */
public class PermanentValidationException(message: String, cause: Throwable? = null) : Exception(message, cause)
