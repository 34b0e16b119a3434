/*
 * Shows a card previewing a delivery route between a pickup point and a drop-off point.
 * RouteMapPreview checks all four coordinates, then builds a header with an Open button that
 * launches an OpenStreetMap directions URL, a lettered legend, and a NativeRoutePreview that gets
 * only the coordinates. RouteWebMap shows a given HTML string in a WebView and reloads only when
 * that string differs from the one kept in the view's tag. routeMapHtml builds such a page, which
 * projects both points, picks a zoom, lays out tiles and draws a dashed line between markers A and
 * B. Every coordinate written into a URL or into script goes through coordinateText, so all of
 * them share one fixed format.
 */
package app.garrerel.customer.ui.components

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.garrerel.customer.ui.theme.GarrerelGreen
import app.garrerel.customer.ui.theme.GarrerelOrange
import java.util.Locale

@Composable
fun RouteMapPreview(
  pickupLatitude: Double,
  pickupLongitude: Double,
  deliveryLatitude: Double,
  deliveryLongitude: Double,
  pickupLabel: String,
  deliveryLabel: String,
  modifier: Modifier = Modifier,
) {
  // If any of the four values fails its check, the composable returns before emitting anything, so
  // no card takes up space. A point lying exactly on the equator or the prime meridian also hides
  // the card.
  if (!pickupLatitude.isLatitude() || !pickupLongitude.isLongitude() ||
    !deliveryLatitude.isLatitude() || !deliveryLongitude.isLongitude()
  ) {
    return
  }

  // The context is read here because the onClick lambda runs outside composition, where
  // CompositionLocals cannot be read.
  val context = LocalContext.current
  // Keyed only on the coordinates, so changing a label never rebuilds the URL. For pickup 52.1,
  // 5.2 the route part starts "52.100000%2C5.200000%3B": %2C is an encoded comma between latitude
  // and longitude, and %3B is an encoded semicolon between the two points.
  val externalMapUrl = remember(
    pickupLatitude,
    pickupLongitude,
    deliveryLatitude,
    deliveryLongitude,
  ) {
    "https://www.openstreetmap.org/directions?engine=fossgis_osrm_car&route=" +
      "${pickupLatitude.coordinateText()}%2C${pickupLongitude.coordinateText()}%3B" +
      "${deliveryLatitude.coordinateText()}%2C${deliveryLongitude.coordinateText()}"
  }

  Surface(
    modifier = modifier.fillMaxWidth(),
    shape = RoundedCornerShape(20.dp),
    color = Color.White,
    shadowElevation = 1.dp,
  ) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
      Row(
        modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(Icons.Default.Map, null, tint = GarrerelGreen)
        // weight(1f) gives the titles all the width the icon and button leave, which pushes the
        // button to the row's end.
        Column(
          modifier = Modifier
            .weight(1f)
            .padding(start = 9.dp),
        ) {
          Text("Delivery route", fontWeight = FontWeight.Black)
          Text(
            "Pickup to drop-off preview",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
        // Sends an ACTION_VIEW intent for the https URI to whichever app the system picks to
        // handle it.
        OutlinedButton(onClick = {
          context.startActivity(
            Intent(
              Intent.ACTION_VIEW,
              Uri.parse(externalMapUrl),
            ),
          )
        }) {
          Text("Open", maxLines = 1)
          Icon(Icons.Default.OpenInNew, null, modifier = Modifier.padding(start = 6.dp).size(16.dp))
        }
      }

      // The pickup and delivery labels are used only in this legend and are not passed to the map.
      RouteLegend(pickupLabel, deliveryLabel)

      NativeRoutePreview(
        pickupLatitude = pickupLatitude,
        pickupLongitude = pickupLongitude,
        deliveryLatitude = deliveryLatitude,
        deliveryLongitude = deliveryLongitude,
      )
    }
  }
}

@Composable
private fun RouteLegend(pickupLabel: String, deliveryLabel: String) {
  Column(
    modifier = Modifier.padding(horizontal = 16.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    RouteLegendRow("A", GarrerelOrange, pickupLabel)
    RouteLegendRow("B", GarrerelGreen, deliveryLabel)
  }
}

/**
 * Draws a colored pill holding the marker letter in white, followed by a one-line label.
 */
@Composable
private fun RouteLegendRow(marker: String, color: Color, label: String) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    // RoundedCornerShape(50) means 50 percent of the size, so the short letter badge is drawn as a
    // pill or circle.
    Surface(shape = RoundedCornerShape(50), color = color) {
      Text(
        marker,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Black,
      )
    }
    // maxLines = 1 keeps a long address from making a legend row taller.
    Text(
      label,
      modifier = Modifier.padding(start = 8.dp),
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      maxLines = 1,
    )
  }
}

/**
 * The WebView is created once by the factory; later recompositions pass through update, which
 * compares the new HTML to the tag before reloading.
 */
@Composable
private fun RouteWebMap(html: String) {
  AndroidView(
    modifier = Modifier
      .fillMaxWidth()
      .height(220.dp)
      .clip(RoundedCornerShape(bottomStart = 20.dp, bottomEnd = 20.dp)),
    factory = { context ->
      WebView(context).apply {
        // A transparent background lets the white card show through until the page paints.
        setBackgroundColor(0)
        // With a WebViewClient set, link navigations stay inside this WebView and are not handed
        // to another app.
        webViewClient = WebViewClient()
        // JavaScript must be on because all positioning of tiles, markers and the route line
        // happens in the page's script.
        settings.javaScriptEnabled = true
        // The page gets no DOM storage and cannot load file or content URIs; images still load so
        // that tiles appear.
        settings.domStorageEnabled = false
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.loadsImagesAutomatically = true
        // Appends an app identifier to the default user agent, so requests the page makes, tile
        // fetches included, carry it.
        settings.userAgentString = "${settings.userAgentString} GarrerelAPP-Customer/1.6.8 (+https://shop.example)"
        // The tag holds the HTML last loaded, and update compares against it.
        tag = html
        // The https base URL gives the inline page an origin, and relative URLs resolve against
        // it.
        loadDataWithBaseURL("https://shop.example/", html, "text/html", "UTF-8", null)
      }
    },
    update = { webView ->
      // Reload only when the HTML has changed.
      if (webView.tag != html) {
        // The tag is updated before loading, so later recompositions with the same string compare
        // equal by content and skip the reload.
        webView.tag = html
        webView.loadDataWithBaseURL(
          "https://shop.example/",
          html,
          "text/html",
          "UTF-8",
          null,
        )
      }
    },
  )
}

/**
 * The page's world() uses Web Mercator at a world size of 256 × 2^zoom pixels, with the latitude
 * sine clamped to ±0.9999 so the log stays finite near the poles. For example, lat 0 and lng 0 at
 * zoom 0 map to x = 128 and y = 128, the center of the single tile.
 */
private fun routeMapHtml(
  pickupLatitude: Double,
  pickupLongitude: Double,
  deliveryLatitude: Double,
  deliveryLongitude: Double,
): String {
  // Six decimals in the US locale always use a dot, which is required because these strings become
  // JavaScript number literals. A locale with a comma decimal separator would turn "52,1" into
  // broken script.
  val pickupLat = pickupLatitude.coordinateText()
  val pickupLng = pickupLongitude.coordinateText()
  val dropLat = deliveryLatitude.coordinateText()
  val dropLng = deliveryLongitude.coordinateText()

  // draw() retries on the next frame until the map is at least 2px each way. It tries zoom 16 down
  // to 3 and stops at the first zoom where both points fit within the size minus 76px, which
  // leaves 38px per side. If none fits, the loop ends at zoom 2. The view is centered on the
  // midpoint, rows outside 0 to 2^zoom − 1 are skipped, and columns wrap modulo 2^zoom. If no tile
  // has loaded 4.5s after the last draw, the status note appears; each redraw, resizes included,
  // restarts that timer.
  return """
        <!doctype html>
        <html>
        <head>
          <meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no">
          <style>
            html,body,#map { height:100%; width:100%; margin:0; overflow:hidden; background:#e6efe9; }
            #map { position:relative; font-family:Arial,sans-serif; }
            #tiles { position:absolute; inset:0; overflow:hidden; background:
              linear-gradient(90deg,rgba(20,90,58,.06) 1px,transparent 1px),
              linear-gradient(rgba(20,90,58,.06) 1px,transparent 1px);
              background-size:32px 32px; }
            .tile { position:absolute; width:256px; height:256px; border:0; }
            #route { position:absolute; inset:0; width:100%; height:100%; pointer-events:none; }
            .marker { position:absolute; width:28px; height:28px; margin:-14px 0 0 -14px;
              border:3px solid #fff; border-radius:50%; color:#fff; display:flex;
              align-items:center; justify-content:center; font-size:12px; font-weight:800;
              box-shadow:0 2px 7px rgba(0,0,0,.28); }
            #pickup { background:#FF6339; }
            #delivery { background:#145A3A; }
            #tile-status { display:none; position:absolute; left:50%; bottom:28px;
              transform:translateX(-50%); padding:7px 11px; border-radius:16px;
              background:rgba(255,255,255,.92); color:#385347; font-size:11px;
              box-shadow:0 1px 5px rgba(0,0,0,.15); white-space:nowrap; }
            #attribution { position:absolute; right:4px; bottom:3px; padding:2px 4px;
              background:rgba(255,255,255,.82); color:#44544d; font-size:9px;
              text-decoration:none; }
          </style>
        </head>
        <body>
          <div id="map">
            <div id="tiles"></div>
            <svg id="route" aria-hidden="true">
              <line id="route-shadow" stroke="#fff" stroke-width="8" stroke-linecap="round" stroke-dasharray="13 9"/>
              <line id="route-line" stroke="#145A3A" stroke-width="4" stroke-linecap="round" stroke-dasharray="13 9"/>
            </svg>
            <div id="pickup" class="marker">A</div>
            <div id="delivery" class="marker">B</div>
            <div id="tile-status">Map tiles unavailable · route still shown</div>
            <a id="attribution" href="https://www.openstreetmap.org/copyright">© OpenStreetMap</a>
          </div>
          <script>
            (function () {
              var pickup = { lat: $pickupLat, lng: $pickupLng };
              var delivery = { lat: $dropLat, lng: $dropLng };
              var map = document.getElementById('map');
              var tiles = document.getElementById('tiles');
              var status = document.getElementById('tile-status');
              var renderTimer = null;

              function world(point, zoom) {
                var size = 256 * Math.pow(2, zoom);
                var sin = Math.sin(point.lat * Math.PI / 180);
                sin = Math.min(Math.max(sin, -0.9999), 0.9999);
                return {
                  x: (point.lng + 180) / 360 * size,
                  y: (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size
                };
              }

              function position(id, point, originX, originY) {
                var element = document.getElementById(id);
                element.style.left = (point.x - originX) + 'px';
                element.style.top = (point.y - originY) + 'px';
              }

              function draw() {
                var width = map.clientWidth;
                var height = map.clientHeight;
                if (width < 2 || height < 2) {
                  window.requestAnimationFrame(draw);
                  return;
                }

                var zoom;
                var a;
                var b;
                for (zoom = 16; zoom >= 3; zoom--) {
                  a = world(pickup, zoom);
                  b = world(delivery, zoom);
                  if (Math.abs(a.x - b.x) <= width - 76 && Math.abs(a.y - b.y) <= height - 76) break;
                }
                a = world(pickup, zoom);
                b = world(delivery, zoom);
                var centerX = (a.x + b.x) / 2;
                var centerY = (a.y + b.y) / 2;
                var originX = centerX - width / 2;
                var originY = centerY - height / 2;
                var firstX = Math.floor(originX / 256);
                var lastX = Math.floor((originX + width) / 256);
                var firstY = Math.floor(originY / 256);
                var lastY = Math.floor((originY + height) / 256);
                var tileCount = Math.pow(2, zoom);
                var loaded = 0;

                tiles.innerHTML = '';
                status.style.display = 'none';
                for (var tileX = firstX; tileX <= lastX; tileX++) {
                  for (var tileY = firstY; tileY <= lastY; tileY++) {
                    if (tileY < 0 || tileY >= tileCount) continue;
                    var wrappedX = ((tileX % tileCount) + tileCount) % tileCount;
                    var image = document.createElement('img');
                    image.className = 'tile';
                    image.alt = '';
                    image.referrerPolicy = 'no-referrer';
                    image.style.left = (tileX * 256 - originX) + 'px';
                    image.style.top = (tileY * 256 - originY) + 'px';
                    image.onload = function () { loaded++; };
                    image.src = 'https://tile.openstreetmap.org/' + zoom + '/' + wrappedX + '/' + tileY + '.png';
                    tiles.appendChild(image);
                  }
                }

                var x1 = a.x - originX;
                var y1 = a.y - originY;
                var x2 = b.x - originX;
                var y2 = b.y - originY;
                ['route-shadow', 'route-line'].forEach(function (id) {
                  var line = document.getElementById(id);
                  line.setAttribute('x1', x1);
                  line.setAttribute('y1', y1);
                  line.setAttribute('x2', x2);
                  line.setAttribute('y2', y2);
                });
                position('pickup', a, originX, originY);
                position('delivery', b, originX, originY);

                window.clearTimeout(renderTimer);
                renderTimer = window.setTimeout(function () {
                  if (loaded === 0) status.style.display = 'block';
                }, 4500);
              }

              window.addEventListener('resize', draw);
              draw();
            }());
          </script>
        </body>
        </html>
    """.trimIndent()
}

/**
 * Rounds to six places, so -0.1276 gives "-0.127600".
 */
private fun Double.coordinateText(): String = String.format(Locale.US, "%.6f", this)

// A zero coordinate is treated as unset.
private fun Double.isLatitude(): Boolean = isFinite() && this != 0.0 && this in -90.0..90.0

/**
 * The range is inclusive: 180.0 passes and 180.000001 fails. isFinite also rejects NaN and
 * infinities.
 */
private fun Double.isLongitude(): Boolean = isFinite() && this != 0.0 && this in -180.0..180.0
