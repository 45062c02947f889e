/*
 * Two permission kinds, camera and location, as enum constants.
 */
package io.boxo.ui.dialog

enum class Permission {

    CAMERA,

    LOCATION

}
