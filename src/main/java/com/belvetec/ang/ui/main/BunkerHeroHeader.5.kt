package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Detail row: live download and upload speeds and the session timer. */
@Composable
private fun bunkerHeroHeaderDetails(
    sessionTimer: String,
    upSpeed: MutableState<String>,
    dnSpeed: MutableState<String>
) {
    // Reading the speeds' .value here makes this row recompose whenever either speed changes,
    // while sessionTimer is a plain String that updates only when the caller passes a new value.
    // SpaceAround keeps download left, timer centred and upload right, an order that differs from
    // the parameter order.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ↓ DNLink
        Text(
            text = "↓ ${dnSpeed.value}",
            color = Color(0xFF10B981),
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold
        )

        // ⏱ Timer
        Text(
            text = "⏱ $sessionTimer",
            color = Color(0xFF06B6D4),
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium
        )

        // ↑ UPLink
        Text(
            text = "↑ ${upSpeed.value}",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
