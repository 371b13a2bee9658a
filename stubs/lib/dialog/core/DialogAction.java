package lib.dialog.core;

/**
 * Replacement for the dialog library's button actions.
 */
public enum DialogAction {
    POSITIVE
}
