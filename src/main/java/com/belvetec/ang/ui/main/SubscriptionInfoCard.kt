/*
 * Renders a subscription group's usage card from a SubscriptionUsageInfo. On each composition it
 * derives used bytes, a fill fraction and days to expiry, and these decide which rows appear. The
 * platform Formatter turns byte counts into readable sizes using the current context. The card
 * keeps no state, and its only outputs are two callbacks: onOpenLink gets the page URL and
 * onForceUpdate is tied directly to the update button.
 */
package com.belvetec.ang.ui.main

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import kotlin.math.ceil

/**
 * Usage and expiry of a subscription group: traffic used (upload + download) of its total with a
 * progress bar when a total is known, the days left when an expiry is known, a button opening the
 * subscription's page when it has one, and a button updating the group.
 */
@Composable
fun SubscriptionInfoCard(
    usageInfo: SubscriptionUsageInfo,
    groupTitle: String,
    onOpenLink: (String) -> Unit,
    onForceUpdate: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Used traffic is the sum of both directions; for example, 2_000 bytes up and 8_000 bytes down
    // give 10_000 used.
    val used = usageInfo.upload + usageInfo.download
    val usedText = Formatter.formatFileSize(context, used)
    // An expiry of 0 means none. Days are rounded up, so 3 hours left still shows 1 day.
    val daysLeft = if (usageInfo.expire > 0) {
        // The expiry is scaled by 1000 to match currentTimeMillis, and 86_400_000 is the number of
        // milliseconds in a day. For example, 36 hours left gives 1.5, which rounds up to 2. An
        // expiry that passed less than a day ago gives ceil of a small negative value, which
        // becomes 0.
        ceil((usageInfo.expire * 1000 - System.currentTimeMillis()) / 86_400_000.0).toLong()
    } else {
        null
    }
    // A null or blank URL becomes null, and that hides the open-link button below.
    val webPageUrl = usageInfo.webPageUrl?.takeIf { it.isNotBlank() }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.92f)
        )
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            Text(
                text = groupTitle,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = if (usageInfo.total > 0) {
                    stringResource(
                        R.string.mainui_sub_usage_of_total,
                        usedText,
                        Formatter.formatFileSize(context, usageInfo.total)
                    )
                } else {
                    stringResource(R.string.mainui_sub_usage, usedText)
                },
                style = MaterialTheme.typography.bodySmall
            )
            // The same total > 0 check guards the division in the progress fraction against a zero
            // total.
            if (usageInfo.total > 0) {
                Spacer(Modifier.height(6.dp))
                // The fraction is clamped, so usage above the total (for example 12 GB of 10 GB)
                // shows a full bar instead of going past it.
                LinearProgressIndicator(
                    progress = { (used.toFloat() / usageInfo.total).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            if (daysLeft != null) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = if (daysLeft > 0) {
                        stringResource(R.string.mainui_sub_days_left, daysLeft.toInt())
                    } else {
                        stringResource(R.string.mainui_sub_expired)
                    },
                    color = if (daysLeft > 3) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.error
                    },
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (webPageUrl != null) {
                    TextButton(onClick = { onOpenLink(webPageUrl) }) {
                        Text(stringResource(R.string.mainui_sub_open_link))
                    }
                }
                // The update button always shows; only the open-link button depends on the data.
                TextButton(onClick = onForceUpdate) {
                    Text(stringResource(R.string.mainui_sub_force_update))
                }
            }
        }
    }
}
