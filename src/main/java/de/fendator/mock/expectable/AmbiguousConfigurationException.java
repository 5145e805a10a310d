/*
 * A MockException subtype, built with or without a message, for ambiguous configurations.
 */
package de.fendator.mock.expectable;

import de.fendator.mock.MockException;

public class AmbiguousConfigurationException extends MockException {

	public AmbiguousConfigurationException() {
		super();
	}

	/**
	 * Hands the message unchanged to MockException.
	 */
	public AmbiguousConfigurationException(String message) {
		super(message);
	}
}
