/*
 * The movement's settings, handed to BaseMovement. No file reads a member of it yet.
 */
package targeting;

public class Settings {
}
