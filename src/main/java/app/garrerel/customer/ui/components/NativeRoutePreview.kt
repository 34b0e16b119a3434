/*
 * Draws a fixed-height map preview of the route between a pickup and a delivery coordinate, using
 * Web Mercator pixel maths and OpenStreetMap raster tiles. buildRouteLayout picks the zoom and
 * centres the view between the two points, then returns the tile placements and both screen
 * points. The composable stacks these layers in drawing order: a faint grid, the tiles, a dashed
 * curve from curvedRoute, two lettered markers and an attribution badge. All positions are pixels
 * measured from the box's top-left corner.
 */
package app.garrerel.customer.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.garrerel.customer.ui.theme.GarrerelGreen
import app.garrerel.customer.ui.theme.GarrerelOrange
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.abs

private val RoutePreviewBackground = Color(0xFFE6F0EA)
private val RoutePreviewGrid = Color(0x16145A3A)
/**
 * Pixel edge of one tile, shared by the projection, the tile indexing and the on-screen tile size,
 * so changing it shifts every computed position.
 */
private const val TileSizePx = 256.0
/**
 * Zoom range searched by buildRouteLayout; MinimumZoom is also the fallback when no level fits
 * both points.
 */
private const val MinimumZoom = 3
private const val MaximumZoom = 16

@Composable
fun NativeRoutePreview(
    pickupLatitude: Double,
    pickupLongitude: Double,
    deliveryLatitude: Double,
    deliveryLongitude: Double,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val attributionUrl = "https://www.openstreetmap.org/copyright"

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp)
            .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = 20.dp, bottomEnd = 20.dp))
            .background(RoutePreviewBackground),
    ) {
        val widthPx = with(density) { maxWidth.toPx() }
        val heightPx = with(density) { maxHeight.toPx() }
        // Converting the pixel edge back to dp makes each tile cover exactly TileSizePx physical
        // pixels, matching the pixel offsets computed for it.
        val tileSize = with(density) { TileSizePx.toFloat().toDp() }
        val markerSize = 32.dp
        // Half the marker's pixel size, which RouteMarker subtracts so the circle's centre lands
        // on its point.
        val markerHalfPx = with(density) { markerSize.toPx() / 2f }

        // Keyed on the coordinates and the measured size, so the zoom search and tile list run
        // again only when one of those changes.
        val layout = remember(
            pickupLatitude,
            pickupLongitude,
            deliveryLatitude,
            deliveryLongitude,
            widthPx,
            heightPx,
        ) {
            buildRouteLayout(
                pickupLatitude = pickupLatitude,
                pickupLongitude = pickupLongitude,
                deliveryLatitude = deliveryLatitude,
                deliveryLongitude = deliveryLongitude,
                width = widthPx,
                height = heightPx,
            )
        }

        // Background grid shown beneath (and before) the map tiles
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Lines every 30 dp starting at the edges; the <= test also draws a line on the far
            // edge when the size is an exact multiple of the step.
            val step = 30.dp.toPx()
            var x = 0f
            while (x <= size.width) {
                drawLine(
                    color = RoutePreviewGrid,
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                    strokeWidth = 1.dp.toPx(),
                )
                x += step
            }
            var y = 0f
            while (y <= size.height) {
                drawLine(
                    color = RoutePreviewGrid,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = 1.dp.toPx(),
                )
                y += step
            }
        }

        // Each tile sits at its own pixel offset; tiles reaching past the box are cut off by the
        // clip on BoxWithConstraints.
        for (tile in layout.tiles) {
            val request = ImageRequest.Builder(context)
                .data(tile.url)
                .addHeader("User-Agent", "RouteClient-Customer/1.6.8 (+https://customer-app.example)")
                .crossfade(false)
                .build()
            AsyncImage(
                model = request,
                contentDescription = null,
                contentScale = ContentScale.FillBounds,
                modifier = Modifier
                    .offset {
                        IntOffset(tile.left.roundToInt(), tile.top.roundToInt())
                    }
                    .size(tileSize),
            )
        }

        // Drawn after the tiles so the route lies on top; the wide white stroke goes first and the
        // narrower green stroke with the same dash covers its middle, leaving a white outline.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val route = curvedRoute(layout.pickup, layout.delivery)
            val dash = PathEffect.dashPathEffect(floatArrayOf(14.dp.toPx(), 9.dp.toPx()))
            drawPath(
                path = route,
                color = Color.White,
                style = Stroke(width = 9.dp.toPx(), cap = StrokeCap.Round, pathEffect = dash),
            )
            drawPath(
                path = route,
                color = GarrerelGreen,
                style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round, pathEffect = dash),
            )
        }

        RouteMarker(
            label = "A",
            color = GarrerelOrange,
            point = layout.pickup,
            radiusPx = markerHalfPx,
            modifier = Modifier.size(markerSize),
        )
        RouteMarker(
            label = "B",
            color = GarrerelGreen,
            point = layout.delivery,
            radiusPx = markerHalfPx,
            modifier = Modifier.size(markerSize),
        )

        // Remembered per context so the same click lambda is reused across recompositions.
        val openAttribution = remember(context) {
            {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(attributionUrl))
                context.startActivity(intent)
                Unit
            }
        }
        Surface(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(4.dp)
                .clickable(onClick = openAttribution),
            shape = RoundedCornerShape(4.dp),
            color = Color.White.copy(alpha = 0.9f),
        ) {
            Text(
                text = "© OpenStreetMap",
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                color = Color(0xFF444444),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Lettered circular badge whose offset is the point minus radiusPx, e.g. point (100, 60) with
 * radius 16 px puts its top-left at (84, 44); the size modifier passed in must be twice radiusPx
 * for the centring to hold.
 */
@Composable
private fun RouteMarker(
    label: String,
    color: Color,
    point: Offset,
    radiusPx: Float,
    modifier: Modifier = Modifier,
) {
    Surface(
        // Centre the marker on the point
        modifier = modifier.offset {
            IntOffset(
                x = (point.x - radiusPx).roundToInt(),
                y = (point.y - radiusPx).roundToInt(),
            )
        },
        shape = CircleShape,
        color = color,
        border = BorderStroke(3.dp, Color.White),
        shadowElevation = 5.dp,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = label,
                color = Color.White,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Projects both coordinates, chooses a zoom, places the view's top-left (origin) so the two
 * points' midpoint is centred, and lists every tile overlapping the view with its view-relative
 * offset.
 */
private fun buildRouteLayout(
    pickupLatitude: Double,
    pickupLongitude: Double,
    deliveryLatitude: Double,
    deliveryLongitude: Double,
    width: Float,
    height: Float,
): RouteLayout {
    val pickupLocation = GeoCoordinate(pickupLatitude, pickupLongitude)
    val deliveryLocation = GeoCoordinate(deliveryLatitude, deliveryLongitude)
    // Used only if no zoom passes the fit test, in which case the points stay at MinimumZoom even
    // if they overflow the view.
    var zoom = MinimumZoom
    var pickupWorld = worldPoint(pickupLocation, zoom)
    var deliveryWorld = worldPoint(deliveryLocation, zoom)

    // Pick the highest zoom at which both points fit inside the view with some margin
    for (candidateZoom in MaximumZoom downTo MinimumZoom) {
        val candidatePickup = worldPoint(pickupLocation, candidateZoom)
        val candidateDelivery = worldPoint(deliveryLocation, candidateZoom)
        val xSpread = abs(candidatePickup.x - candidateDelivery.x)
        val ySpread = abs(candidatePickup.y - candidateDelivery.y)
        if (xSpread <= max(width - 96f, 80f) && ySpread <= max(height - 96f, 80f)) {
            zoom = candidateZoom
            pickupWorld = candidatePickup
            deliveryWorld = candidateDelivery
            break
        }
    }

    // Subtracting the origin from world pixels turns them into view pixels, which puts the
    // midpoint at the view's centre.
    val centerX = (pickupWorld.x + deliveryWorld.x) / 2.0
    val centerY = (pickupWorld.y + deliveryWorld.y) / 2.0
    val originX = centerX - width / 2.0
    val originY = centerY - height / 2.0
    // Tile indices covering origin to origin plus size; floor keeps negative origins correct.
    // Example: originX 300 and width 400 give 300/256 ≈ 1.17 and 700/256 ≈ 2.73, so columns 1 to
    // 2.
    val firstTileX = floor(originX / TileSizePx).toInt()
    val lastTileX = floor((originX + width) / TileSizePx).toInt()
    val firstTileY = floor(originY / TileSizePx).toInt()
    val lastTileY = floor((originY + height) / TileSizePx).toInt()
    // Tiles per axis at this zoom, 2^zoom, e.g. 8 at zoom 3.
    val tileCount = 1 shl zoom
    val tiles = buildList {
        for (tileX in firstTileX..lastTileX) {
            for (tileY in firstTileY..lastTileY) {
                // Rows beyond the top or bottom of the world have no tiles and are skipped, so the
                // grid shows there.
                if (tileY < 0 || tileY >= tileCount) continue
                // Tiles wrap horizontally around the world
                val wrappedX = ((tileX % tileCount) + tileCount) % tileCount
                add(
                    MapTile(
                        url = "https://tile.openstreetmap.org/$zoom/$wrappedX/$tileY.png",
                        left = (tileX * TileSizePx - originX).toFloat(),
                        top = (tileY * TileSizePx - originY).toFloat(),
                    ),
                )
            }
        }
    }

    return RouteLayout(
        tiles = tiles,
        pickup = Offset((pickupWorld.x - originX).toFloat(), (pickupWorld.y - originY).toFloat()),
        delivery = Offset((deliveryWorld.x - originX).toFloat(), (deliveryWorld.y - originY).toFloat()),
    )
}

// Web Mercator projection into pixel coordinates at the given zoom
private fun worldPoint(coordinate: GeoCoordinate, zoom: Int): WorldPoint {
    // The world is 256·2^zoom pixels wide, e.g. 2048 at zoom 3.
    val worldSize = TileSizePx * (1 shl zoom)
    // Clamped to the latitude where the projected world is square. x runs from 0 at longitude -180
    // to worldSize at 180. For y, latitude 0 gives ln(1) = 0 and so half the world size, and north
    // maps toward 0.
    val latitude = coordinate.latitude.coerceIn(-85.05112878, 85.05112878)
    val sinLatitude = sin(Math.toRadians(latitude)).coerceIn(-0.9999, 0.9999)
    return WorldPoint(
        x = ((coordinate.longitude + 180.0) / 360.0) * worldSize,
        y = (0.5 - ln((1 + sinLatitude) / (1 - sinLatitude)) / (4 * PI)) * worldSize,
    )
}

/**
 * A quadratic curve bending the straight line. When the horizontal gap is at least the vertical
 * one, ties included, the control point sits at the mid x and 22 px above the higher point, so the
 * arc bulges upward. Otherwise the control point sits 22 px right of the rightmost point at the
 * mid y. The 22 is raw pixels, not dp.
 */
private fun curvedRoute(start: Offset, end: Offset): Path {
    val horizontal = abs(end.x - start.x) >= abs(end.y - start.y)
    val control = if (horizontal) {
        Offset((start.x + end.x) / 2f, min(start.y, end.y) - 22f)
    } else {
        Offset(max(start.x, end.x) + 22f, (start.y + end.y) / 2f)
    }
    return Path().apply {
        moveTo(start.x, start.y)
        quadraticTo(control.x, control.y, end.x, end.y)
    }
}

private data class GeoCoordinate(val latitude: Double, val longitude: Double)

private data class WorldPoint(val x: Double, val y: Double)

/**
 * left and top are the tile's view-relative pixel offsets and can be negative for tiles hanging
 * past the top or left edge.
 */
private data class MapTile(val url: String, val left: Float, val top: Float)

/**
 * pickup and delivery are view-relative pixel positions in the same space as the tile offsets.
 */
private data class RouteLayout(val tiles: List<MapTile>, val pickup: Offset, val delivery: Offset)
