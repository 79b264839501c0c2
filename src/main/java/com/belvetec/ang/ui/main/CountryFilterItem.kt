/*
 * Holds one country filter entry: its id, label and count.
 */
package com.belvetec.ang.ui.main

data class CountryFilterItem(
    val id: String,
    val label: String,
    val count: Int
)
