/*
 * Holds which dialogs are open and the data they need as one immutable value, pairing show flags
 * with payloads such as the session id for the delete confirmation or validation data for anchor
 * mileage.
 */
package com.example.myapplication

/**
 * Every default is false, null or empty, so DialogState() has no dialog open and nothing pending.
 */
data class DialogState(
    val showStartMapping: Boolean = false,
    val showEndMapping: Boolean = false,
    val showManualAnchor: Boolean = false,
    val showAllAnchors: Boolean = false,
    val showExport: Boolean = false,
    val showStartDetection: Boolean = false,
    val showDeleteConfirm: Boolean = false,
    val showDetailExport: Boolean = false,
    val sessionToDelete: Long? = null,
    val showSelectLineForCleanup: Boolean = false,
    val showSelectLineForOptimize: Boolean = false,
    val showSelectLineForFusion: Boolean = false,
    val showSelectLineForAdvancedOptimize: Boolean = false,
    val showDeleteAnchorConfirm: Boolean = false,
    val anchorToDelete: Triple<Long, String, String>? = null,
    val showConfirmAnchorMileage: Boolean = false,
    val showWarnAnchorMileage: Boolean = false,
    val anchorValidationData: AnchorMileageConfirm? = null,
    val availableLines: List<LineNameDirection> = emptyList()
)
