/*
 * Shows a dialog where the user drags a tile map under a fixed centre pin to choose a latitude and
 * longitude, then confirms or cancels. LocationPinPickerDialog holds the coordinate and zoom state
 * and passes them to PinnedLocationMap. The map converts the centre to Web Mercator pixel space
 * with pickerWorldPoint, lists the OpenStreetMap tiles around it with pickerTiles, and shifts them
 * by a temporary drag offset while a finger moves. When a drag ends, the shifted centre goes back
 * through pickerCoordinate to onCenterChanged, which updates the dialog state and rebuilds the
 * tiles around the new centre. All map maths uses 256-pixel tiles at an integer zoom.
 */
package app.garrerel.customer.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.garrerel.customer.ui.theme.Slate800
import app.garrerel.customer.ui.theme.TextMain
import app.garrerel.customer.ui.theme.TextMuted
import app.garrerel.customer.ui.theme.GarrerelOrange
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sinh

/**
 * Edge length of one tile in physical pixels, and the unit of every world coordinate below;
 * pickerTiles, pickerWorldPoint and pickerCoordinate all assume this same size.
 */
private const val PickerTileSizePx = 256.0
/**
 * Zoom the dialog opens at. The zoom buttons keep the level within
 * MinimumPickerZoom..MaximumPickerZoom, and the zoom value is also the first path segment of each
 * tile URL.
 */
private const val DefaultPickerZoom = 16
internal const val MinimumPickerZoom = 12
internal const val MaximumPickerZoom = 18

/**
 * Latitude and longitude in degrees, as returned by pickerCoordinate.
 */
data class PickerCoordinate(
    val latitude: Double,
    val longitude: Double
)

/**
 * A tile image URL plus its top-left position in viewport pixels, measured before any drag offset
 * is added.
 */
private data class PickerMapTile(
    val url: String,
    val left: Float,
    val top: Float
)

/**
 * A position in world pixels at one zoom level, where the whole world is 256 × 2^zoom pixels on
 * each side.
 */
private data class PickerWorldPoint(
    val x: Double,
    val y: Double
)

/**
 * Uses five decimals with Locale.US so the separator is always a dot whatever the device locale,
 * e.g. 12.3456789 shows as 12.34568.
 */
private fun Double.shortCoordinate(): String =
    String.format(Locale.US, "%.5f", this)

@Composable
fun LocationPinPickerDialog(
    initialLatitude: Double,
    initialLongitude: Double,
    title: String = "Pin your delivery location",
    guidance: String = "Move the map until the orange pin is exactly on your home, gate, or meeting point.",
    confirmLabel: String = "Use this pin",
    onDismiss: () -> Unit,
    onConfirm: (latitude: Double, longitude: Double) -> Unit
) {
    /**
     * Keyed on the initial value, so the pin jumps back when the caller passes a new starting
     * coordinate; otherwise it keeps the user's dragged position across recompositions.
     */
    var latitude by remember(initialLatitude) { mutableStateOf(initialLatitude) }
    var longitude by remember(initialLongitude) { mutableStateOf(initialLongitude) }
    /**
     * Has no key, so the chosen zoom survives a change of the initial coordinate.
     */
    var zoom by remember { mutableStateOf(DefaultPickerZoom) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            shape = RoundedCornerShape(24.dp),
            color = Color.White,
            shadowElevation = 12.dp
        ) {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState())
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 18.dp, top = 18.dp, end = 18.dp)
                )
                Text(
                    text = guidance,
                    style = MaterialTheme.typography.bodyMedium,
                    color = TextMuted,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp)
                )
                // The map reports the new centre only once a drag ends; writing it here triggers
                // recomposition, which moves the map to the new centre and updates the coordinate
                // readout.
                PinnedLocationMap(
                    latitude = latitude,
                    longitude = longitude,
                    zoom = zoom,
                    onCenterChanged = { newLatitude, newLongitude ->
                        latitude = newLatitude
                        longitude = newLongitude
                    }
                )
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        color = Color(0xFFF8FAFC),
                        border = BorderStroke(1.dp, Color(0xFFE2E8F0))
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 14.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Icon(
                                Icons.Default.MyLocation,
                                contentDescription = null,
                                tint = GarrerelOrange,
                                modifier = Modifier.size(18.dp)
                            )
                            // Shows the live pinned coordinate, which matches exactly what the
                            // confirm button will pass to onConfirm.
                            Text(
                                "${latitude.shortCoordinate()}, ${longitude.shortCoordinate()}",
                                fontWeight = FontWeight.SemiBold,
                                color = TextMain,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Steps the zoom down by one and clamps it at MinimumPickerZoom; the
                        // zoom-in button mirrors this with MaximumPickerZoom. Each step halves or
                        // doubles the world pixel size around the same latitude and longitude.
                        Button(
                            onClick = { zoom = (zoom - 1).coerceAtLeast(MinimumPickerZoom) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(14.dp),
                            contentPadding = PaddingValues(vertical = 11.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFF1F5F9),
                                contentColor = Slate800
                            )
                        ) {
                            Icon(Icons.Default.Remove, contentDescription = null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(5.dp))
                            Text("Zoom out", fontWeight = FontWeight.Bold, maxLines = 1)
                        }
                        Button(
                            onClick = { zoom = (zoom + 1).coerceAtMost(MaximumPickerZoom) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(14.dp),
                            contentPadding = PaddingValues(vertical = 11.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFF1F5F9),
                                contentColor = Slate800
                            )
                        ) {
                            Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(5.dp))
                            Text("Zoom in", fontWeight = FontWeight.Bold, maxLines = 1)
                        }
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        OutlinedButton(
                            onClick = onDismiss,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                containerColor = Color(0xFFF8FAFC),
                                contentColor = Slate800
                            )
                        ) {
                            Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(5.dp))
                            Text("Cancel", fontWeight = FontWeight.Bold, maxLines = 1)
                        }
                        // Confirms with the current state rather than a fresh map reading, so a
                        // drag still in progress is not included.
                        Button(
                            onClick = { onConfirm(latitude, longitude) },
                            modifier = Modifier.weight(1.25f),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = GarrerelOrange,
                                contentColor = Color.White
                            )
                        ) {
                            Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(5.dp))
                            Text(
                                confirmLabel,
                                fontWeight = FontWeight.ExtraBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    Text(
                        "Precise coordinates reduce rider search radius and give found riders useful address details.",
                        style = MaterialTheme.typography.bodySmall,
                        color = TextMuted,
                        lineHeight = 18.sp
                    )
                }
            }
        }
    }
}

@Composable
internal fun PinnedLocationMap(
    latitude: Double,
    longitude: Double,
    zoom: Int,
    onCenterChanged: (latitude: Double, longitude: Double) -> Unit
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Pixels the user has dragged since the last committed centre. Keying it on the centre and
    // zoom gives a fresh zero offset whenever the dialog sends a new position.
    val dragOffset = remember(latitude, longitude, zoom) { mutableStateOf(Offset.Zero) }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(350.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xFFE6F0EA))
    ) {
        // The viewport size in pixels feeds pickerTiles. The map centre is always placed at the
        // middle of this box, since tile positions are measured from centre minus half the size.
        val viewportWidthPx = with(density) { maxWidth.toPx() }
        val viewportHeightPx = with(density) { maxHeight.toPx() }
        // Converts 256 px to dp, so each tile is drawn at exactly 256 physical pixels and stays
        // aligned with the world-pixel positions computed in pickerTiles.
        val tileSize = with(density) { PickerTileSizePx.toFloat().toDp() }
        // Remembered with the same keys as dragOffset, so both reset together when the centre or
        // zoom changes.
        val centerWorld = remember(latitude, longitude, zoom) {
            pickerWorldPoint(latitude, longitude, zoom)
        }
        // Also keyed on the viewport size, because a resize changes which tiles are needed and
        // where they sit.
        val tiles = remember(latitude, longitude, zoom, viewportWidthPx, viewportHeightPx) {
            pickerTiles(centerWorld, zoom, viewportWidthPx, viewportHeightPx)
        }

        // Draws a faint 32dp grid under the tiles. It moves with the drag offset, so the surface
        // visibly follows the finger.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val gridSize = 32.dp.toPx()
            // Starts from the offset modulo the grid size, so the lines shift with the drag but
            // the loop always begins near the left edge. A negative remainder starts just
            // off-screen and still covers the whole width.
            var x = dragOffset.value.x % gridSize
            while (x <= size.width) {
                drawLine(
                    color = Color(0x16145A3A),
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                    strokeWidth = 1.dp.toPx()
                )
                x += gridSize
            }
            var y = dragOffset.value.y % gridSize
            while (y <= size.height) {
                drawLine(
                    color = Color(0x16145A3A),
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = 1.dp.toPx()
                )
                y += gridSize
            }
        }

        // Builds one image request per tile with crossfade turned off. Every request sends a
        // custom User-Agent header.
        tiles.forEach { tile ->
            val request = ImageRequest.Builder(context)
                .data(tile.url)
                .addHeader("User-Agent", "ExampleApp-Customer/1.6.8 (+https://app.example)")
                .crossfade(false)
                .build()
            AsyncImage(
                model = request,
                contentDescription = null,
                contentScale = ContentScale.FillBounds,
                modifier = Modifier
                    .offset {
                        // The lambda form of offset reads dragOffset during placement, so moving a
                        // finger repositions tiles without rebuilding the tile list.
                        IntOffset(
                            x = (tile.left + dragOffset.value.x).roundToInt(),
                            y = (tile.top + dragOffset.value.y).roundToInt()
                        )
                    }
                    .size(tileSize)
            )
        }

        // A transparent layer that captures drags over the whole map. The keys restart gesture
        // detection whenever centre, zoom or viewport change, so onDragEnd always uses the current
        // centerWorld and zoom rather than stale ones.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(latitude, longitude, zoom, viewportWidthPx, viewportHeightPx) {
                    // Dragging right by dx moves the content right, so the world point under the
                    // pin moves left by dx. Example: a 256 px drag right at zoom 16 lowers
                    // longitude by 256 / 16,777,216 × 360 ≈ 0.0055°. The offset is cleared before
                    // the callback, so the rebuilt tiles around the new centre are placed with no
                    // leftover shift; a cancelled drag just discards the offset.
                    detectDragGestures(
                        onDrag = { change, dragAmount ->
                            change.consume()
                            dragOffset.value += dragAmount
                        },
                        onDragEnd = {
                            val newCenter = PickerWorldPoint(
                                x = centerWorld.x - dragOffset.value.x,
                                y = centerWorld.y - dragOffset.value.y
                            )
                            val coordinate = pickerCoordinate(newCenter.x, newCenter.y, zoom)
                            dragOffset.value = Offset.Zero
                            onCenterChanged(coordinate.latitude, coordinate.longitude)
                        },
                        onDragCancel = {
                            dragOffset.value = Offset.Zero
                        }
                    )
                }
        )

        // Raised by 22dp so the small dot at the foot of the pin, not the middle of the pin body,
        // lies near the viewport centre. That centre is the point the picker reports.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = (-22).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Surface(
                shape = CircleShape,
                color = GarrerelOrange,
                border = BorderStroke(3.dp, Color.White),
                shadowElevation = 7.dp
            ) {
                Icon(
                    Icons.Default.LocationOn,
                    contentDescription = "Selected location pin",
                    tint = Color.White,
                    modifier = Modifier
                        .padding(8.dp)
                        .size(22.dp)
                )
            }
            Surface(
                modifier = Modifier.size(8.dp),
                shape = CircleShape,
                color = GarrerelOrange
            ) {}
        }

        Surface(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(10.dp),
            shape = RoundedCornerShape(8.dp),
            color = Color.White.copy(alpha = 0.92f)
        ) {
            Text(
                "Drag map, center pin",
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF17324D),
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp)
            )
        }

        Surface(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(4.dp)
                .clickable {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://www.openstreetmap.org/copyright")
                        )
                    )
                },
            shape = RoundedCornerShape(4.dp),
            color = Color.White.copy(alpha = 0.92f)
        ) {
            Text(
                "© OpenStreetMap contributors",
                style = MaterialTheme.typography.labelSmall,
                color = TextMuted,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp)
            )
        }
    }
}

// Tiles covering the viewport plus one extra on every side; x wraps around the world, y does not.
private fun pickerTiles(
    center: PickerWorldPoint,
    zoom: Int,
    viewportWidth: Float,
    viewportHeight: Float
): List<PickerMapTile> {
    // World-pixel position of the viewport's top-left corner. Example at zoom 16 with centre
    // (8,388,608, 8,388,608) and a 1080×1050 viewport: left = 8,388,068 and top = 8,388,083.
    val left = center.x - viewportWidth / 2.0
    val top = center.y - viewportHeight / 2.0
    // Continuing the example: left / 256 ≈ 32765.9, so firstTileX = 32764 and lastTileX =
    // floor(8,389,148 / 256) + 1 = 32771. That gives 8 columns, and 8 rows by the same sums, so 64
    // tiles. Tile 32764 is placed at left = 32764 × 256 − 8,388,068 = −484 px.
    val firstTileX = floor(left / PickerTileSizePx).toInt() - 1
    val lastTileX = floor((left + viewportWidth) / PickerTileSizePx).toInt() + 1
    val firstTileY = floor(top / PickerTileSizePx).toInt() - 1
    val lastTileY = floor((top + viewportHeight) / PickerTileSizePx).toInt() + 1
    // Number of tiles along each axis at this zoom, e.g. 4096 at zoom 12 and 65536 at zoom 16.
    val tileCount = 1 shl zoom

    return buildList {
        for (tileX in firstTileX..lastTileX) {
            for (tileY in firstTileY..lastTileY) {
                // Rows above the top or below the bottom of the world are skipped, so near the
                // poles the list is shorter and the background grid shows through.
                if (tileY !in 0 until tileCount) continue
                // The double modulo turns negative columns into positive ones: at zoom 12, tileX =
                // −1 becomes (−1 + 4096) % 4096 = 4095. Only the URL wraps, while the screen
                // position still uses the unwrapped tileX, so the world repeats seamlessly
                // sideways.
                val wrappedTileX = ((tileX % tileCount) + tileCount) % tileCount
                add(
                    PickerMapTile(
                        url = "https://tile.openstreetmap.org/$zoom/$wrappedTileX/$tileY.png",
                        left = (tileX * PickerTileSizePx - left).toFloat(),
                        top = (tileY * PickerTileSizePx - top).toFloat()
                    )
                )
            }
        }
    }
}

// Web Mercator pixel position at the given zoom level.
private fun pickerWorldPoint(latitude: Double, longitude: Double, zoom: Int): PickerWorldPoint {
    // Side length of the whole world in pixels at this zoom: 256 × 65536 = 16,777,216 at zoom 16.
    val worldSize = PickerTileSizePx * (1 shl zoom)
    // Clamped to the usual square-Mercator latitude limit, where y reaches 0 or worldSize. The log
    // term below grows without bound toward ±90°.
    val safeLatitude = latitude.coerceIn(-85.05112878, 85.05112878)
    val safeLongitude = normalizeLongitude(longitude)
    val latitudeRadians = Math.toRadians(safeLatitude)
    // Worked example: latitude 0 and longitude 0 give sinLatitude 0 and ln(1) = 0, so x and y are
    // both worldSize / 2 = 8,388,608 at zoom 16.
    val sinLatitude = sin(latitudeRadians).coerceIn(-0.9999, 0.9999)
    return PickerWorldPoint(
        x = ((safeLongitude + 180.0) / 360.0) * worldSize,
        y = (0.5 - ln((1.0 + sinLatitude) / (1.0 - sinLatitude)) / (4.0 * PI)) * worldSize
    )
}

/**
 * Inverse of pickerWorldPoint at the same zoom. It turns the dragged centre pixel back into
 * degrees, so the two must share the tile size and world size.
 */
private fun pickerCoordinate(x: Double, y: Double, zoom: Int): PickerCoordinate {
    val worldSize = PickerTileSizePx * (1 shl zoom)
    // Wraps x into 0..worldSize, so dragging past the antimeridian gives a longitude in −180..180
    // instead of growing without limit.
    val wrappedX = ((x % worldSize) + worldSize) % worldSize
    // Clamps y to the world's edges, so a drag beyond the top or bottom gives about ±85.0511°. For
    // example, y = 0 gives mercatorY = 1 and atan(sinh(π)) ≈ 85.0511°.
    val safeY = y.coerceIn(0.0, worldSize)
    val longitude = (wrappedX / worldSize) * 360.0 - 180.0
    // Maps y from 0..worldSize onto 1..−1, the range for which atan(sinh(π · value)) inverts the
    // forward log formula.
    val mercatorY = 1.0 - (2.0 * safeY / worldSize)
    val latitude = Math.toDegrees(atan(sinh(PI * mercatorY)))
    return PickerCoordinate(latitude, longitude)
}

/**
 * Brings any longitude into −180..180 using the same double-modulo trick as the tile wrap. For
 * example, 190 becomes 10 + 180 − 180 − 180 = −170, and −190 becomes 350 − 180 = 170.
 */
private fun normalizeLongitude(longitude: Double): Double =
    ((((longitude + 180.0) % 360.0) + 360.0) % 360.0) - 180.0
