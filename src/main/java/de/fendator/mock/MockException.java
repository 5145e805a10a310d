package de.fendator.mock;

/**
 * Thrown by the mocks when a call was not prepared, or a configuration cannot be used.
 */
public class MockException extends RuntimeException {

	public MockException() {
		super();
	}

	public MockException(String message) {
		super(message);
	}
}
