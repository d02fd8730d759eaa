/*
 * Declares one check, validate, which returns true when it passes.
 */
package app.util;

public interface Validator
{
	public boolean validate();
}
