package de.rendavia.mticket.view.validation;

import de.rendavia.mticket.view.field.FieldView;

/**
 * Represents a single validation rule for a field view.
 */
public abstract class ValidationRule {

	/**
	 * The field the rule belongs to. validate receives a view that may differ, and each subclass
	 * chooses which one it reads.
	 */
	private final FieldView field;

	private String message;

	/**
	 * Null when the rule is built with the two-argument constructor.
	 */
	private final String name;

	private boolean failed = false;

	/**
	 * Creates a new validation rule for the given field view.
	 *
	 * @param name
	 *                the rule name
	 * @param field
	 *                the field to validate
	 * @param message
	 *                the message
	 */
	public ValidationRule(final String name, final FieldView field, final String message) {
		this.name = name;

		this.field = field;
		this.message = message;
	}

	/**
	 * Creates a new validation rule for the given field view. This
	 * calls {@code ValidationRule(null, field, message)}.
	 *
	 * @param field
	 *                the field to validate
	 * @param message
	 *                the message
	 */
	public ValidationRule(final FieldView field, final String message) {
		this(null, field, message);
	}

	/**
	 * Gets the field view.
	 *
	 * @return the field
	 */
	public final FieldView getField() {
		return field;
	}

	/**
	 * Checks whether the rule applies for the field and returns the result.
	 *
	 * @param view
	 *                the field view
	 * @param server
	 *                the server flag
	 * @return true or false
	 */
	public final boolean check(final FieldView view, final boolean server) {
		// Cleared first, so isFailed reflects only the latest check and a pass after a failure
		// clears it.
		failed = false;
		if (!validate(view, server)) {
			failed = true;
			return false;
		}
		return true;
	}

	/**
	 * Validates the field.
	 *
	 * @param view
	 *                the field view
	 * @param server
	 *                the server flag
	 * @return true, if successful
	 */
	public abstract boolean validate(final FieldView view, final boolean server);

	/**
	 * Gets the validation message of this rule.
	 *
	 * @return the validation message.
	 */
	public final String getMessage() {
		return message;
	}

	/**
	 * Sets the validation message.
	 *
	 * @param message
	 */
	public final void setMessage(String message) {
		this.message = message;
	}

	/**
	 * True only if the most recent check failed and reset has not been called since.
	 */
	public final boolean isFailed() {
		return failed;
	}

	public final void reset() {
		this.failed = false;
	}
}
