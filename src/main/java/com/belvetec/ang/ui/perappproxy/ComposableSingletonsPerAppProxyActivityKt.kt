/*
 * Holds prebuilt composable lambdas for the per-app proxy screen: three icons with localized
 * content descriptions, and three single-line tab labels with fixed Russian text. Each lambda is
 * created once, when the object is first initialized. Callers then reuse the same instance on
 * every recomposition instead of allocating a new lambda each time. None of the lambdas capture
 * outside values; they read only resources and the current theme.
 */
package com.belvetec.ang.ui.perappproxy

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R

/**
 * The runtime uses these keys as group keys, so each must stay distinct from the others in this
 * object.
 */
internal object ComposableSingletonsPerAppProxyActivityKt {
    /**
     * Each property holds one lambda instance, named by what it shows; its key is the number
     * passed to composableLambdaInstance.
     */
    internal val searchIcon =
        composableLambdaInstance(
            758626044,
            false,
        ) @Composable {
            // The string resource doubles as the content description that accessibility services
            // read for the icon.
            Icon(painterResource(R.drawable.ic_search_24dp), stringResource(R.string.acc_search))
        }

    internal val moreIcon =
        composableLambdaInstance(
            -1259329935,
            false,
        ) @Composable {
            Icon(painterResource(R.drawable.ic_more_vert_24dp), stringResource(R.string.acc_more))
        }

    internal val perAppProxyInfoIcon =
        composableLambdaInstance(
            1836562076,
            false,
        ) @Composable {
            // Unlike the other two icons, this one is tinted with the theme's onSurfaceVariant
            // color instead of the Icon default.
            Icon(
                painterResource(R.drawable.ic_about_24dp),
                stringResource(R.string.acc_per_app_proxy_information),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    internal val socialAndAiTabLabel =
        composableLambdaInstance(
            -1495897982,
            false,
        ) @Composable {
            // The label is clipped to one line with an ellipsis and given small padding to fit
            // narrow tabs; the other two labels repeat these settings, so change all three
            // together.
            Text(
                "📱 Соцсети и ИИ",
                modifier = Modifier.padding(vertical = 8.dp, horizontal = 4.dp),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }

    internal val whiteRfTabLabel =
        composableLambdaInstance(
            -1872458823,
            false,
        ) @Composable {
            Text(
                "🏦 Белый РФ",
                modifier = Modifier.padding(vertical = 8.dp, horizontal = 4.dp),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }

    internal val discordTabLabel =
        composableLambdaInstance(
            2092060986,
            false,
        ) @Composable {
            Text(
                "🎯 Дискорд",
                modifier = Modifier.padding(vertical = 8.dp, horizontal = 4.dp),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
}
