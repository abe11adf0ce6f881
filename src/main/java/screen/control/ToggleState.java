/*
 * Two-value enum, NOTSET or SET, with no further fields or behaviour.
 */
package screen.control;

enum ToggleState {
    NOTSET,
    SET
}
