package com.github.javiersantos.materialstyleddialogs.enums;

/**
 * Replacement for the styled-dialog library's styles: a coloured header holding the icon.
 */
public enum Style {
    HEADER_WITH_ICON
}
