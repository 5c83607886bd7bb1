/*
 * Mutable holder that starts with empty strings and a length and offset of -1.
 */
package app.style;

public class InputState {
    public String fileName = "";
    public String word = "";
    public int fileLength = -1;
    public int fileOffset = -1;
}
