/*
 * Builds the app's Material 3 theme from the state flows in ThemeManager and publishes theme flags
 * to descendants through composition locals. AppTheme collects the theme mode, palette, wallpaper
 * path, stealth flag and dynamic-color flag. It chooses a stealth, dynamic or palette-built color
 * scheme, then makes the background and surfaces translucent when a wallpaper path is set.
 * WallpaperBackground decodes a downsampled image and stacks it beneath the content, with the
 * snackbar host on top. AppTheme also sets the status and navigation bar icon appearance to match
 * the dark flag.
 */
package com.belvetec.ang.ui.compose

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import java.io.File

/**
 * The CYBER_VIOLET default only applies when read outside AppTheme, which provides the palette
 * collected from ThemeManager.
 */
val LocalThemePalette = compositionLocalOf { BunkerThemePalette.CYBER_VIOLET }

/**
 * Fixed colors that do not vary with the palette or with dark mode.
 */
val colorPing = Color(0xFF009966)
val colorPingRed = Color(0xFFFF0099)
val colorConfigType = Color(0xFFF97910)
val colorFabInactiveLight = Color(0xFF9C9C9C)
val colorFabInactiveDark = Color(0xFF646464)
val dividerColorLight = Color(0xFFE0E0E0)
val dividerColorDark = Color(0xFF424242)

// Цвета всплывающих уведомлений
val toastNormalBgLight = Color(0xD9353A3E)
/**
 * The toast backgrounds share alpha 0xD9, about 85% opacity, so what lies beneath shows through
 * slightly.
 */
val toastNormalBgDark = Color(0xD94A4F54)
val toastSuccessBg = Color(0xD9388E3C)
val toastErrorBg = Color(0xD9D50000)
val toastInfoBg = Color(0xD93F51B5)
/**
 * White at alpha 0x33, about 20%, tints whatever toast background is under the icon.
 */
val toastIconCircleBg = Color(0x33FFFFFF)
val toastTextColor = Color.White

// CompositionLocal для доступности текущей темы в любом Composable
val LocalDarkTheme = compositionLocalOf { false }
/**
 * Both default to false outside AppTheme, which provides the real stealth and wallpaper state.
 */
val LocalStealthMode = compositionLocalOf { false }
val LocalHasWallpaper = compositionLocalOf { false }

/**
 * Maps a palette onto dark-scheme roles. The palette background is reused as the text color on
 * primary, secondary and tertiary. Containers use cardColor or surfaceColor, error colors are
 * fixed, and outlines are primary at 45% and 20% alpha.
 */
fun buildDarkColorScheme(palette: BunkerThemePalette) = darkColorScheme(
    primary = palette.primaryColor,
    onPrimary = palette.backgroundColor,
    primaryContainer = palette.cardColor,
    onPrimaryContainer = Color.White,
    inversePrimary = palette.secondaryColor,
    secondary = palette.secondaryColor,
    onSecondary = palette.backgroundColor,
    secondaryContainer = palette.surfaceColor,
    onSecondaryContainer = Color.White,
    tertiary = palette.tertiaryColor,
    onTertiary = palette.backgroundColor,
    tertiaryContainer = palette.cardColor,
    onTertiaryContainer = Color.White,
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    background = palette.backgroundColor,
    onBackground = Color(0xFFF1EEF7),
    surface = palette.surfaceColor,
    onSurface = Color(0xFFF1EEF7),
    surfaceVariant = palette.cardColor,
    onSurfaceVariant = Color(0xFFD6CEE5),
    outline = palette.primaryColor.copy(alpha = 0.45f),
    outlineVariant = palette.primaryColor.copy(alpha = 0.2f),
    scrim = Color(0xFF000000),
    surfaceTint = palette.primaryColor,
    inverseSurface = Color(0xFFF1EEF7),
    inverseOnSurface = palette.backgroundColor,
    surfaceContainerLowest = palette.backgroundColor,
    surfaceContainerLow = palette.surfaceColor,
    surfaceContainer = palette.surfaceColor,
    surfaceContainerHigh = palette.cardColor,
    surfaceContainerHighest = palette.cardColor,
)

/**
 * The palette feeds only the accent roles here; each accent container is that accent at 15% alpha.
 * Neutral backgrounds, surfaces and text are fixed slate tones, so switching palette in light mode
 * changes only the accents.
 */
fun buildLightColorScheme(palette: BunkerThemePalette) = lightColorScheme(
    primary = palette.primaryColor,
    onPrimary = Color.White,
    primaryContainer = palette.primaryColor.copy(alpha = 0.15f),
    onPrimaryContainer = Color.Black,
    inversePrimary = palette.primaryColor,
    secondary = palette.secondaryColor,
    onSecondary = Color.White,
    secondaryContainer = palette.secondaryColor.copy(alpha = 0.15f),
    onSecondaryContainer = Color.Black,
    tertiary = palette.tertiaryColor,
    onTertiary = Color.White,
    tertiaryContainer = palette.tertiaryColor.copy(alpha = 0.15f),
    onTertiaryContainer = Color.Black,
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    background = Color(0xFFF8FAFC),
    onBackground = Color(0xFF1E293B),
    surface = Color.White,
    onSurface = Color(0xFF1E293B),
    surfaceVariant = Color(0xFFF1F5F9),
    onSurfaceVariant = Color(0xFF475569),
    outline = palette.primaryColor.copy(alpha = 0.35f),
    outlineVariant = Color(0xFFCBD5E1),
    scrim = Color.Black,
    surfaceTint = palette.primaryColor,
    inverseSurface = Color(0xFF1E293B),
    inverseOnSurface = Color.White,
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFF8FAFC),
    surfaceContainer = Color(0xFFF1F5F9),
    surfaceContainerHigh = Color(0xFFE2E8F0),
    surfaceContainerHighest = Color(0xFFCBD5E1),
)

/**
 * The composable getter reads the current palette, so it works only during composition; outside
 * AppTheme it yields the default palette's accentActiveColor.
 */
val colorFabActive: Color
    @Composable get() = LocalThemePalette.current.accentActiveColor

/**
 * Decodes in two passes, first reading only the bounds and then decoding at a power-of-two sample
 * size. The defaults of 1440x3120 set the minimum decoded size. It returns null for unreadable
 * bounds or for any Throwable thrown while decoding, including OutOfMemoryError.
 */
private fun decodeSampledBitmap(path: String, reqWidth: Int = 1440, reqHeight: Int = 3120): Bitmap? {
    return try {
        // Получаем размеры без загрузки в память
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, no pixels are allocated and only outWidth/outHeight are
        // filled. They stay non-positive if the file cannot be decoded, which the next check turns
        // into null.
        BitmapFactory.decodeFile(path, options)
        val width = options.outWidth
        val height = options.outHeight
        if (width <= 0 || height <= 0) return null
        var inSampleSize = 1
        // Doubles the sample size only while both halved sides still reach the requested size, so
        // neither side drops below it. For 2880x6240, halving gives exactly 1440x3120, so
        // inSampleSize becomes 2. The next check gives 6240 / 2 / 2 = 1560 < 3120, so it stops.
        while ((height / 2) / inSampleSize >= reqHeight && (width / 2) / inSampleSize >= reqWidth) {
            inSampleSize = inSampleSize shl 1
        }
        // The same options object is reused, so bounds-only mode must be switched off, or the
        // second decode would also return no bitmap.
        options.apply {
            inJustDecodeBounds = false
            this.inSampleSize = inSampleSize
        }
        // May still return null if the full decode fails; the caller treats that as no wallpaper.
        BitmapFactory.decodeFile(path, options)
    } catch (t: Throwable) {
        null
    }
}

@Composable
fun WallpaperBackground(wallpaperPath: String) {
    // Keyed on the path, so a new File is created only when the path changes.
    val file = remember(wallpaperPath) { File(wallpaperPath) }
    // Read lastModified once as a value snapshot to avoid I/O on recomposition
    val lastMod = remember(wallpaperPath) {
        if (file.exists()) file.lastModified() else 0L
    }
    // Keyed on both path and modification time, so the image is decoded again only when one of
    // them changes.
    val imageBitmap = remember(wallpaperPath, lastMod) {
        try {
            // A missing or zero-length file gives null, and nothing is drawn.
            if (file.exists() && file.length() > 0) {
                decodeSampledBitmap(file.absolutePath)?.asImageBitmap()
            } else null
        } catch (t: Throwable) {
            // Safe fail: do not crash UI on invalid image
            null
        }
    }
    if (imageBitmap != null) {
        Image(
            bitmap = imageBitmap,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // A dark overlay at alpha 0xB3, about 70%, is drawn over the image in both light and dark
        // themes.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xB30B0912)) // лёгкий полупрозрачный слой для читаемости
        )
    }
}

/**
 * Определяет, нужно ли применять тёмную тему.
 * Читает значение из ThemeManager для корректной работы со сменой темы.
 */
@Composable
fun resolveDarkTheme(): Boolean {
    // collectAsState recomposes callers when the mode changes. Mode "1" forces light, "2" forces
    // dark, and any other value follows the system setting.
    val mode = ThemeManager.themeMode.collectAsState().value
    return when (mode) {
        "1" -> false
        "2" -> true
        else -> isSystemInDarkTheme()
    }
}

/**
 * The default darkTheme is evaluated during composition, so callers that pass nothing follow
 * ThemeManager's mode.
 */
@Composable
fun AppTheme(
    darkTheme: Boolean = resolveDarkTheme(),
    content: @Composable () -> Unit
) {
    val dynamicColorEnabled by ThemeManager.dynamicColorEnabled.collectAsState()
    val themePalette by ThemeManager.themePalette.collectAsState()
    val customWallpaper by ThemeManager.customWallpaper.collectAsState()
    val isStealthMode by ThemeManager.isStealthMode.collectAsState()
    // A null or blank path counts as no wallpaper; it decides both the translucent colors and
    // whether WallpaperBackground is drawn.
    val hasWallpaper = !customWallpaper.isNullOrBlank()
    val context = LocalContext.current

    // Neutral colors for stealth mode
    val stealthColors = darkColorScheme(
        primary = Color(0xFF38BDF8),
        onPrimary = Color.Black,
        primaryContainer = Color(0xFF1E293B),
        onPrimaryContainer = Color(0xFFF1F5F9),
        secondary = Color(0xFF94A3B8),
        onSecondary = Color.Black,
        secondaryContainer = Color(0xFF0F172A),
        onSecondaryContainer = Color(0xFFE2E8F0),
        background = Color(0xFF000000),
        onBackground = Color(0xFFF8FAFC),
        surface = Color(0xFF0A0D12),
        onSurface = Color(0xFFF8FAFC),
        surfaceVariant = Color(0xFF141820),
        onSurfaceVariant = Color(0xFF94A3B8),
        surfaceContainer = Color(0xFF0F1218),
        surfaceContainerHigh = Color(0xFF151921),
        surfaceContainerHighest = Color(0xFF1B202A),
        outline = Color(0xFF262C36),
        outlineVariant = Color(0xFF1E232B)
    )

    // Stealth colors apply only in dark theme; otherwise dynamic or palette colors are used
    val colorScheme = when {
        // Stealth wins only in dark theme. In light theme with stealth on, the choice falls
        // through to dynamic or palette colors, while LocalStealthMode still reports true.
        isStealthMode && darkTheme -> {
            stealthColors
        }
        // Dynamic colors need Android 12 (API 31, S) or later; on older devices the palette scheme
        // is used even if the flag is on.
        dynamicColorEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        else -> {
            // The fallback uses the palette builders defined above.
            if (darkTheme) buildDarkColorScheme(themePalette) else buildLightColorScheme(themePalette)
        }
    }

    // Если обои установлены, делаем фоны Scaffold прозрачными и ослабляем контейнеры
    val finalColorScheme = if (hasWallpaper) {
        // Only these four roles change. In dark theme they come from the palette, even when the
        // base scheme is stealth or dynamic, so a wallpaper brings the palette's surface tints
        // back.
        colorScheme.copy(
            // Фоновые области — прозрачные
            background = Color.Transparent,
            // Поверхности — полупрозрачные, чтобы обои просвечивали
            surface = if (darkTheme) themePalette.surfaceColor.copy(alpha = 0.80f) else Color(0xCCFFFFFF),
            // Вариант поверхности — слегка прозрачный
            surfaceVariant = if (darkTheme) themePalette.cardColor.copy(alpha = 0.85f) else Color(0xD9E7E0EC),
            // Контейнеры — слегка прозрачные
            surfaceContainer = if (darkTheme) themePalette.surfaceColor.copy(alpha = 0.80f) else Color(0xCCF1F1F1),
        )
    } else {
        colorScheme
    }

    // Контроллер снэкбара, передаётся через LocalAppSnackbar
    val snackbarController = rememberAppSnackbarController()

    // isInEditMode is true in layout previews, where there is no real window, so bar styling is
    // skipped.
    val view = LocalView.current
    if (!view.isInEditMode) {
        SideEffect {
            // When the view's context is not directly an Activity, no window is found and the bars
            // are left unchanged.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            val controller = WindowCompat.getInsetsController(window, view)
            // Setting "light appearance" in light theme makes the system draw dark icons on the
            // bars, which keeps them readable on light backgrounds.
            controller.isAppearanceLightStatusBars = !darkTheme
            controller.isAppearanceLightNavigationBars = !darkTheme
        }
    }

    // The locals are provided outside MaterialTheme, so both the content and the snackbar
    // composables can read them.
    CompositionLocalProvider(
        LocalDarkTheme provides darkTheme,
        LocalStealthMode provides isStealthMode,
        LocalHasWallpaper provides hasWallpaper,
        LocalThemePalette provides themePalette,
        LocalAppSnackbar provides snackbarController,
    ) {
        // The adjusted scheme is used, so a transparent background lets the wallpaper drawn below
        // show through.
        MaterialTheme(colorScheme = finalColorScheme) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Box stacks children in order, so the wallpaper comes first and is drawn beneath
                // everything else.
                if (hasWallpaper && customWallpaper != null) {
                    WallpaperBackground(customWallpaper!!)
                }

                // The host is composed last so snackbars are drawn above the content.
                AppSnackbarBridge(snackbarController)
                content()
                AppSnackbarHost(snackbarController.hostState)
            }
        }
    }
}
