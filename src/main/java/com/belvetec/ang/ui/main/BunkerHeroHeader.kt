package com.belvetec.ang.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.dto.entities.ServersCache

data class BunkerServiceItem(
    val id: String,
    val name: String,
    val icon: String,
    val color: Color,
    val isAvailable: Boolean
)

// Matches the token as a separate word, or any of the alternative keywords as a substring
private fun hasServiceToken(remark: String?, token: String, altKeywords: List<String>): Boolean {
    if (remark.isNullOrBlank()) return false
    val r = remark.uppercase()
    val t = token.uppercase()
    /**
     * The token must sit between the string start or end and a separator (space, |, ×, +, comma,
     * semicolon, hyphen, underscore), so "DE-YT-1" matches YT but "MYTH" does not; both sides are
     * uppercased first.
     */
    val pattern = "(^|[\\s|×+,;\\-_])" + Regex.escape(t) + "([\\s|×+,;\\-_]|\$)"
    if (Regex(pattern).containsMatchIn(r)) return true
    for (k in altKeywords) {
        val kUpper = k.uppercase()
        // Alternative keywords need no word boundary, so any substring match counts.
        if (r.contains(kUpper)) return true
    }
    return false
}

fun detectBunkerServices(
    currentRemark: String?,
    serversInGroup: List<ServersCache>,
    isRunning: Boolean,
    workingCount: Int
): List<BunkerServiceItem> {
    // The first keyword in each list is the bounded token and the rest are substring keywords;
    // colors are ARGB.
    val services = listOf(
        Triple("yt", "YouTube" to "▶", 0xFFEF4444 to listOf("YT", "YouTube")),
        Triple("tg", "Telegram" to "✈", 0xFF06B6D4 to listOf("TG", "Telegram")),
        Triple("ai", "AI (GPT•Gemini)" to "🤖", 0xFF10B981 to listOf("GPT", "ChatGPT", "OpenAI", "GEM", "Gemini", "AI"))
    )
    
    // First check current remark
    val hasYTServer = services.any { (_, _, pair) -> hasServiceToken(currentRemark, pair.second[0], pair.second.drop(1)) }
    
    // Fall back to the remarks of the servers in the group
    val hasMatchingServerInList = serversInGroup.any { cache ->
        val remark = cache.profile.remarks
        services.any { (_, _, pair) -> hasServiceToken(remark, pair.second[0], pair.second.drop(1)) }
    }
    
    // Prefer servers with a successful delay test, otherwise use the whole group
    val potentialServices = serversInGroup.filter { it.testDelayMillis > 0 }.ifEmpty { serversInGroup }
        
    return services.map { (id, displayPair, colorPair) ->
        val (name, icon) = displayPair
        val (colorHex, keywords) = colorPair
        
        // Once the current remark names any service, only that remark decides every badge and the
        // group is ignored.
        val isAvailable = if (hasYTServer) {
            hasServiceToken(currentRemark, keywords[0], keywords.drop(1))
        } else if (hasMatchingServerInList) {
            // This covers only tested servers (delay above zero), or the whole group when none is
            // tested.
            potentialServices.any { cache ->
                hasServiceToken(cache.profile.remarks, keywords[0], keywords.drop(1))
            }
        } else {
            // When no remark names any service, all badges share one state taken from the
            // connection.
            isRunning || workingCount > 0
        }
        
        BunkerServiceItem(
            id = id,
            name = name,
            icon = icon,
            color = Color(colorHex),
            isAvailable = isAvailable
        )
    }
}

@Composable
fun ServiceBadge(
    item: BunkerServiceItem,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = (if (item.isAvailable) item.color.copy(alpha = 0.14f) else Color.White.copy(alpha = 0.04f)),
        border = BorderStroke(
            1.dp, 
            if (item.isAvailable) item.color.copy(alpha = 0.55f) else Color.White.copy(alpha = 0.12f)
        )
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = item.icon, fontSize = 12.sp)
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = item.name,
                fontSize = 12.sp,
                color = if (item.isAvailable) item.color else Color.White.copy(alpha = 0.4f)
            )
        }
    }
}
