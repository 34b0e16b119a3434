/*
 * Adds the errand banner to a lazy list as one item, and provides a circular disc composable used
 * as card art.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.background

/**
 * As an extension on LazyListScope, this can only be called inside a lazy list's content block.
 * Each call appends exactly one item, placed by call order.
 */
internal fun LazyListScope.errandCardItem(
    onOpenErrand: () -> Unit,
) {
    item {
        // onOpenErrand is passed on unchanged to ErrandBanner.
        ErrandBanner(onOpenErrand)
    }
}

/** Placeholder art for the errand card: one solid citrus-coloured disc. */
@Composable
internal fun CitrusFruit(size: Dp) {
    // The size comes before the background, so the circle fills the full box. For example, 48.dp
    // draws a 48 by 48 disc with no content inside.
    Box(Modifier.size(size).background(Color(0xFFF5A623), CircleShape))
}
