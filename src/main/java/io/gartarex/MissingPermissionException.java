package io.gartarex;

/**
 * Thrown below Android M when the manifest lacks a permission the camera needs.
 */
public class MissingPermissionException extends RuntimeException {
    public MissingPermissionException(String message) {
        super(message);
    }
}
