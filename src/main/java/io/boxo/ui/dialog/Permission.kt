package io.boxo.ui.dialog

/**
 * Only camera and location are defined.
 */
internal enum class Permission {

    CAMERA,

    LOCATION

}
