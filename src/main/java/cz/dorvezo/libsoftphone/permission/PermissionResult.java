/*
 * Holds whether a permission request was granted.
 */
package cz.dorvezo.libsoftphone.permission;

public class PermissionResult {
    private final boolean granted;

    public PermissionResult(boolean granted) {
        this.granted = granted;
    }

    public boolean isGranted() {
        return granted;
    }
}
