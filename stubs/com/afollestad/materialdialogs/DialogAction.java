package com.afollestad.materialdialogs;

/**
 * Replacement for the dialog library's button actions.
 */
public enum DialogAction {
    POSITIVE
}
