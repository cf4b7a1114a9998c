package com.gartatia.common.exception;

/**
 * Checked exception reported by the Mitchell utilities. Its message names the class and method
 * that threw it, and the underlying failure, if any, is kept as its cause.
 */
public class MitchellException extends Exception {

    public MitchellException(String classname, String methodName,
        String message) {
        this(classname, methodName, message, null);
    }

    public MitchellException(String classname, String methodName,
        String message, Throwable cause) {
        super(classname + "." + methodName + ": " + message, cause);
    }
}
