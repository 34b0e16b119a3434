/*
 * Renders the customer store directory as a three-column lazy grid: a full-width search field, an
 * optional card of up to four matching merchants, then either one tile per merchant or an
 * empty-state message. The caller owns the committed query (searchValue) and the storefront data.
 * The screen keeps only an editable draft of the query and reports it through onSearch when Search
 * is pressed or a suggestion is tapped. Opening a store is handed to onOpenMerchant with the
 * merchant id.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garrerel.customer.data.StorefrontDto
import app.garrerel.customer.ui.theme.GarrerelCream
import app.garrerel.customer.ui.theme.GarrerelInk
import app.garrerel.customer.ui.theme.GarrerelMuted
import app.garrerel.customer.ui.theme.GarrerelWhite
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.graphics.Color

@Composable
fun CustomerStoresScreen(
    storefront: StorefrontDto?,
    searchValue: String,
    onSearch: (String) -> Unit,
    onOpenMerchant: (String) -> Unit
) {
    // The draft is keyed on searchValue, so typing changes only this local copy. Whenever the
    // caller passes a different searchValue, the draft is rebuilt from it and any unsent typing is
    // discarded.
    var search by remember(searchValue) { mutableStateOf(searchValue) }
    // A null storefront is treated as an empty merchant list, so it shows the empty-state message
    // rather than failing.
    val merchants = storefront?.merchants.orEmpty()
    // Three fixed columns hold the merchant tiles; the header rows opt out of this with full-line
    // spans.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier
            .fillMaxSize()
            .background(GarrerelCream),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // maxLineSpan stretches the search field across all three columns.
        item(span = { GridItemSpan(maxLineSpan) }) {
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Search stores, stalls...") },
                leadingIcon = { Text("🔍") },
                trailingIcon = { TextButton(onClick = { onSearch(search) }) { Text("Search") } },
                singleLine = true,
                shape = RoundedCornerShape(26.dp)
            )
        }
        item(span = { GridItemSpan(maxLineSpan) }) {
            // This checks the committed searchValue, not the draft, so typing alone never shows
            // the results card. The grid item is always emitted but stays empty when the condition
            // is false.
            if (searchValue.isNotBlank() && merchants.isNotEmpty()) {
                Card(shape = RoundedCornerShape(20.dp), colors = solidCardColors(GarrerelWhite), elevation = solidCardElevation()) {
                    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text("Search results", modifier = Modifier.padding(start = 8.dp, bottom = 4.dp), color = GarrerelMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        // At most four merchants are listed; with ten results only the first four
                        // appear, in list order.
                        merchants.take(4).forEach { merchant ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        onSearch(merchant.name)
                                        // The draft is also set here so the field shows the chosen
                                        // name even if the caller's searchValue does not change.
                                        search = merchant.name
                                    }
                                    .padding(horizontal = 8.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                Box(Modifier.size(38.dp).background(GarrerelMuted.copy(alpha = .12f), RoundedCornerShape(18.dp)), contentAlignment = Alignment.Center) {
                                    Text("🏪", fontSize = 18.sp)
                                }
                                Text(merchant.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = GarrerelInk)
                            }
                        }
                    }
                }
            }
        }
        // The empty case replaces all tiles with a single full-width message.
        if (merchants.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    "No stores available yet.",
                    color = GarrerelMuted,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(40.dp),
                    textAlign = TextAlign.Center
                )
            }
        } else {
            // Tiles are keyed by merchant id, so ids must be unique within the list for the lazy
            // grid to track items across updates.
            items(merchants.size, key = { index -> merchants[index].id }) { index ->
                MerchantTile(merchants[index], Modifier.fillMaxWidth()) { onOpenMerchant(merchants[index].id) }
            }
        }
    }
}

/**
 * Wraps CardDefaults so the results card gets a single solid container colour.
 */
@Composable
private fun solidCardColors(color: Color) = CardDefaults.cardColors(containerColor = color)

/**
 * Gives the results card a fixed 2dp resting elevation.
 */
@Composable
private fun solidCardElevation() = CardDefaults.cardElevation(defaultElevation = 2.dp)
