/*
 * Lists fifteen dialog kinds, each matching one show flag in DialogState by name, so a dialog can
 * be named by one value instead of a Boolean field.
 */
package com.example.myapplication

/**
 * Dialog types used for type-safe dialog management.
 */
enum class DialogType {
    START_MAPPING,
    END_MAPPING,
    MANUAL_ANCHOR,
    ALL_ANCHORS,
    EXPORT,
    START_DETECTION,
    DELETE_CONFIRM,
    DETAIL_EXPORT,
    SELECT_LINE_FOR_CLEANUP,
    SELECT_LINE_FOR_OPTIMIZE,
    SELECT_LINE_FOR_FUSION,
    DELETE_ANCHOR_CONFIRM,
    CONFIRM_ANCHOR_MILEAGE,
    WARN_ANCHOR_MILEAGE,
    SELECT_LINE_FOR_ADVANCED_OPTIMIZE
}
