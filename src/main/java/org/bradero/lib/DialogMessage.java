package org.bradero.lib;

/**
 * Title and message of a dialog that native code asks for, carried by a handler message.
 */
public class DialogMessage {
    public final String title;
    public final String message;

    public DialogMessage(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
