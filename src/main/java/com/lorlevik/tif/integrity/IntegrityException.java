package com.lorlevik.tif.integrity;

/**
 * An error raised while working with the Integrity server.
 */
public class IntegrityException extends Exception {

    public IntegrityException(String message) {
        super(message);
    }

    /**
     * @return the message, ready to be appended to a caller's own text.
     */
    public String getAppendableMessage() {
        return getMessage();
    }
}
