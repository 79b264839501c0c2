/*
 * Identifies one server by its guid within the group that holds it.
 */
package com.belvetec.ang.dto

data class LocateTarget(
    val groupId: String,
    val serverGuid: String,
)
