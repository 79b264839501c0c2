package com.belvetec.ang.ui.main

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.sin

@Composable
private fun ServiceBadgeContent(item: BunkerServiceItem) {
    Row(
        modifier = Modifier
            .padding(horizontal = 4.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Unavailable services keep their icon but fade it to 30% white.
        Text(
            text = item.icon,
            fontSize = 9.sp,
            color = if (item.isAvailable) item.color else Color.White.copy(alpha = 0.3f)
        )

        Spacer(modifier = Modifier.width(2.5.dp))

        Text(
            text = item.name,
            style = MaterialTheme.typography.labelSmall,
            fontSize = 9.5.sp,
            fontWeight = if (item.isAvailable) FontWeight.Bold else FontWeight.Normal,
            color = if (item.isAvailable) item.color else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )

        // The check mark is added only for available services.
        if (item.isAvailable) {
            Spacer(modifier = Modifier.width(2.dp))
            Text(
                text = "✓",
                fontSize = 8.sp,
                fontWeight = FontWeight.ExtraBold,
                color = item.color
            )
        }
    }
}

@Composable
private fun CyberTrafficWave(
    isRunning: Boolean,
    intensity: Float,
    modifier: Modifier = Modifier
) {
    val infinite = rememberInfiniteTransition(label = "wave_motion")

    // 6.28318 is about 2π, one full sine period, so restarting from 0 joins without a jump.
    val phase by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 6.28318f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = if (intensity > 0.35f) 700 else 1350,
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "wave_phase"
    )

    val waveColors = listOf(
        Color(0xFF06B6D4),
        MaterialTheme.colorScheme.primary,
        Color(0xFF10B981)
    )

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(26.dp)
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.5.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        repeat(14) { index ->
            val x = index.toFloat()
            // 0.45 rad per bar: the 14 bars span about 5.85 rad, nearly one wave across the row.
            val phaseShift = x * 0.45f
            // Bars near the middle of the row swing higher than those at the edges
            val centerBoost = 1f - (kotlin.math.abs(x - 6.5f) / 6.5f) * 0.35f
            // Maps sine's -1..1 onto 0..1 so the heights and alpha below stay positive.
            val normalizedWave = ((sin(phase + phaseShift) + 1f) / 2f)
            // When stopped, every bar sits flat at 3dp, although the phase animation keeps
            // running.
            val height = if (!isRunning) {
                3.dp
            } else {
                // Intensity blends between these bounds. With wave 0.5, intensity 0.5 and
                // centerBoost 1, minH is 9 and maxH 17.5, giving 9 + 8.5 × 0.5 = 13.25dp.
                val minH = 6f + normalizedWave * 6f
                val maxH = 9f + normalizedWave * 17f
                (minH + ((maxH - minH) * intensity * centerBoost)).dp
            }

            // Running bars pulse between 0.55 and 1.0 alpha in step with their height.
            val barAlpha = if (isRunning) 0.55f + normalizedWave * 0.45f else 0.25f
            // The three colours repeat in order across the 14 bars.
            val baseColor = waveColors[index % waveColors.size]

            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(height)
                    .clip(RoundedCornerShape(2.dp))
                    .background(baseColor.copy(alpha = barAlpha))
            )
        }
    }
}
