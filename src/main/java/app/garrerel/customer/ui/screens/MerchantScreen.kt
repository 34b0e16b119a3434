/*
 * Renders a merchant's storefront as one scrolling list: cover image, name and status, info card,
 * an optional cart banner, menu search, category chips, and the menu grouped by category. Tapping
 * a product opens a bottom sheet where the shopper sets options and quantity before adding it.
 * CustomerMerchantScreen holds the screen state: the search text, the chosen category and the item
 * being configured. It passes that state down, and the smaller composables only draw and report
 * taps through callbacks. Search narrows the categories through matchingMerchantCategories, and
 * the chosen category is checked against that result before the items of the remaining categories
 * are listed. ItemOptionsSheet keeps its own quantity and option selection per item and checks
 * each option group's limits. It then hands the selected option ids and the quantity to onAdd, and
 * the screen closes the sheet.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrerel.customer.data.selectedItemUnitPrice
import app.garrerel.customer.data.MenuItemDto
import app.garrerel.customer.data.MerchantDetailDto
import app.garrerel.customer.ui.matchingMerchantCategories
import app.garrerel.customer.ui.validMerchantCategoryId
import app.garrerel.customer.ui.components.money
import app.garrerel.customer.ui.components.MerchantRatingSummary
import app.garrerel.customer.ui.theme.GarrerelCream
import app.garrerel.customer.ui.theme.GarrerelGreen
import app.garrerel.customer.ui.theme.GarrerelOrange
import coil.compose.AsyncImage
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import app.garrerel.customer.data.MenuCategoryDto
import app.garrerel.customer.ui.components.MerchantInfoCard

/**
 * Shows only a loading line while merchant is null. Otherwise onAdd receives the merchant, the
 * configured item, the chosen option ids and the quantity, and onOpenCart is wired to the cart
 * banner.
 */
@Composable
fun CustomerMerchantScreen(
    merchant: MerchantDetailDto?,
    cartCount: Int,
    onAdd: (MerchantDetailDto, MenuItemDto, Set<Int>, Int) -> Unit,
    onOpenCart: () -> Unit,
) {
    // A non-null value means the options sheet is open for that item. Both a card tap and the
    // quick-add button set it, so every add goes through the sheet rather than straight to the
    // cart.
    var configuring by remember(merchant?.id) { mutableStateOf<MenuItemDto?>(null) }
    var search by remember(merchant?.id) { mutableStateOf("") }
    // Null stands for the "All" chip; an id limits the list to that one category.
    var selectedCategory by remember(merchant?.id) { mutableStateOf<Int?>(null) }
    // The search text, category selection and open options sheet are declared above this early
    // return, so they exist while loading. Because they are keyed on merchant?.id, a null merchant
    // still clears them.
    if (merchant == null) {
        Column(Modifier.fillMaxSize().padding(24.dp)) { Text("Loading merchant…") }
        return
    }

    val categories = merchant.categories
    // The filter reruns only when the category list or the search text changes, not on every
    // recomposition.
    val matchingCategories = remember(categories, search) {
        matchingMerchantCategories(categories, search)
    }
    // This is worked out from the stored selection and the categories that currently match, so it
    // can differ from selectedCategory. The effect below writes the shown value back into the
    // stored selection.
    val activeCategory = validMerchantCategoryId(selectedCategory, matchingCategories)
    // Keep the stored selection in step with the category that is actually shown.
    LaunchedEffect(merchant.id, selectedCategory, activeCategory) {
        // The inequality guard stops the write from repeating: after one update the keys match and
        // the effect has nothing left to change.
        if (selectedCategory != activeCategory) selectedCategory = activeCategory
    }
    // With no active category every matching category is listed. For example, if the matching
    // categories have ids 1 and 2 and the active id is 2, only category 2 remains.
    val visibleCategories = matchingCategories.filter { activeCategory == null || it.id == activeCategory }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(GarrerelCream),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        item { MerchantHero(merchant) }
        item { MerchantIdentity(merchant) }
        item { MerchantInfoCard(merchant, Modifier.padding(horizontal = 16.dp)) }
        // The banner appears only for a positive count, so an empty cart takes up no row.
        if (cartCount > 0) {
            item { CartBanner(cartCount = cartCount, onOpenCart = onOpenCart) }
        }
        item {
            SearchField(search) { search = it }
        }
        // When nothing matches, the whole chip row is dropped, including the "All" chip.
        if (matchingCategories.isNotEmpty()) {
            item {
                CategoryChips(matchingCategories, activeCategory) { selectedCategory = it }
            }
        }
        // Either the merchant has no categories or the search and category filter left none;
        // EmptyMenuNotice chooses between these two messages.
        if (visibleCategories.isEmpty()) {
            item { EmptyMenuNotice(merchant) }
        }
        // Header keys carry a "category-" prefix so they stay apart from the product keys, which
        // are the raw item ids.
        visibleCategories.forEach { category ->
            item(key = "category-${category.id}") { CategoryHeader(category) }
            val visibleItems = category.items
            // Items are built by index so that each key can be read from the same list the row
            // shows.
            items(visibleItems.size, key = { visibleItems[it].id }) { index ->
                val menuItem = visibleItems[index]
                MenuProductCard(
                    merchant = merchant,
                    item = menuItem,
                    onOpen = { configuring = menuItem },
                    onQuickAdd = { configuring = menuItem },
                )
            }
        }
    }

    // The sheet stays open while configuring is non-null. Dismissing it clears the item, and so
    // does a successful add, which first passes the merchant and item up to the caller.
    configuring?.let { item ->
        ItemOptionsSheet(
            merchant = merchant,
            item = item,
            onDismiss = { configuring = null },
            onAdd = { selected, quantity ->
                onAdd(merchant, item, selected, quantity)
                configuring = null
            },
        )
    }
}

/**
 * Shows the merchant's name next to an Open/Closed pill driven by acceptingOrders, then the rating
 * summary and the address cut to two lines.
 */
@Composable
fun MerchantIdentity(merchant: MerchantDetailDto) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                merchant.name,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Black,
            )
            Surface(
                shape = RoundedCornerShape(50),
                color = if (merchant.acceptingOrders) Color(0xFFE1F4E8) else Color(0xFFFFE8E3),
            ) {
                Text(
                    text = if (merchant.acceptingOrders) "Open" else "Closed",
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                    color = if (merchant.acceptingOrders) GarrerelGreen else Color(0xFFA52A1D),
                )
            }
        }
        MerchantRatingSummary(
            merchant.ratingAverage,
            merchant.ratingCount,
            merchant.popular,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                Icons.Default.LocationOn,
                contentDescription = null,
                modifier = Modifier.padding(top = 1.dp).size(15.dp),
                tint = GarrerelGreen,
            )
            Text(
                text = merchant.address,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Draws a 128 dp rounded cover in the brand green with a status tag at the top left and, when
 * present, a category badge at the bottom left. The green shows through only when neither image
 * URL is set.
 */
@Composable
fun MerchantHero(merchant: MerchantDetailDto) {
    Box(
        modifier = Modifier.fillMaxWidth()
            .padding(start = 16.dp, top = 6.dp, end = 16.dp)
            .height(128.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(GarrerelGreen)
            .testTag("merchant-cover"),
    ) {
        // Falls back to the general merchant image when no banner is set. The image and its
        // gradient are skipped only when both are null.
        val bannerUrl = merchant.bannerUrl ?: merchant.imageUrl
        if (bannerUrl != null) {
            AsyncImage(
                model = bannerUrl,
                contentDescription = merchant.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The gradient darkens the lower part of the photo so the light badge text at the
            // bottom stays readable. It is drawn only over an image.
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.68f))),
                ),
            )
        }
        Surface(
            modifier = Modifier.align(Alignment.TopStart).padding(top = 10.dp),
            shape = RoundedCornerShape(topEnd = 10.dp, bottomEnd = 10.dp),
            color = if (merchant.acceptingOrders) GarrerelGreen else Color(0xFF5D625F),
        ) {
            Text(
                if (merchant.acceptingOrders) "ACCEPTING ORDERS" else "CLOSED NOW",
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                style = MaterialTheme.typography.labelSmall,
                fontSize = 10.sp,
                fontWeight = FontWeight.Black,
                color = Color.White,
            )
        }
        // A blank category gets no badge at all rather than an empty pill.
        if (merchant.category.isNotBlank()) {
            Surface(
                modifier = Modifier.align(Alignment.BottomStart).padding(10.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color.Black.copy(alpha = 0.38f),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Icon(
                        Icons.Default.Home,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = Color(0xFFFFD56A),
                    )
                    Text(
                        text = merchant.category.uppercase(),
                        modifier = Modifier.weight(1f, fill = false),
                        style = MaterialTheme.typography.labelSmall,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Color(0xFFFFD56A),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * A product counts as available only when the store accepts orders and the item itself is
 * available. Tapping the card always opens the item, while the quick-add button is disabled for
 * unavailable products.
 */
@Composable
fun MenuProductCard(
    merchant: MerchantDetailDto,
    item: MenuItemDto,
    onOpen: () -> Unit,
    onQuickAdd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val available = merchant.acceptingOrders && item.available
    Card(
        onClick = onOpen,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(17.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier.size(94.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFFE8F4ED)),
                contentAlignment = Alignment.Center,
            ) {
                if (item.imageUrl != null) {
                    AsyncImage(
                        model = item.imageUrl,
                        contentDescription = item.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Icon(
                        Icons.Default.ShoppingCart,
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = GarrerelGreen,
                    )
                }
                if (!available) {
                    Box(
                        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.57f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // When both conditions fail, "Sold out" wins over "Store closed" because
                        // the item check comes first.
                        Text(
                            if (!item.available) "Sold out" else "Store closed",
                            color = Color.White,
                            fontWeight = FontWeight.Black,
                        )
                    }
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    item.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Black,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (!item.description.isNullOrBlank()) {
                    Text(
                        text = item.description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // money formats the item's starting price in centavos; options chosen later can
                // change the final unit price.
                Text(
                    "From ${money(item.startingPriceCentavos)}",
                    color = GarrerelGreen,
                    fontWeight = FontWeight.Black,
                )
                // Shown only for items with option groups, and the wording follows availability,
                // since an unavailable item can be viewed but not ordered.
                if (item.optionGroups.isNotEmpty()) {
                    Text(
                        if (available) "Choose options" else "View details",
                        style = MaterialTheme.typography.labelSmall,
                        color = GarrerelOrange,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            FilledIconButton(
                onClick = onQuickAdd,
                enabled = available,
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = GarrerelGreen,
                    contentColor = Color.White,
                ),
            ) {
                QuickAddIcon(item)
            }
        }
    }
}

/**
 * Holds the quantity and selected option ids for one item, works out whether the selection fits
 * every group's limits, and enables adding only when it does and the item can be ordered.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItemOptionsSheet(
    merchant: MerchantDetailDto,
    item: MenuItemDto,
    onDismiss: () -> Unit,
    onAdd: (Set<Int>, Int) -> Unit,
) {
    // Quantity starts at 1 and resets whenever the sheet is shown for a different item id.
    val quantityState = remember(item.id) { mutableIntStateOf(1) }
    val quantity by quantityState
    // Preselects the first minimumChoices options of each group so required groups start
    // satisfied. For example, a group with minimum 2 and options 10, 11 and 12 starts with {10,
    // 11}. Groups with minimum 0 start empty, and a group with fewer options than its minimum
    // starts short and invalid.
    val selectedState = remember(item.id) {
        mutableStateOf(
            item.optionGroups.flatMap { group ->
                if (group.minimumChoices > 0) group.options.take(group.minimumChoices).map { it.id }
                else emptyList()
            }.toSet()
        )
    }
    val selected by selectedState
    // Each group counts only the selected ids that belong to it, and the count must lie between
    // its minimum and maximum inclusive. With minimum 1 and maximum 2, three picks fail. An item
    // with no option groups is always valid.
    val valid = item.optionGroups.all { group ->
        val count = group.options.count { it.id in selected }
        count >= group.minimumChoices && count <= group.maximumChoices
    }
    val available = merchant.acceptingOrders && item.available
    // The unit price is recomputed from the current selection on each recomposition, so it tracks
    // every option change.
    val estimatedUnit = selectedItemUnitPrice(item, selected)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
        containerColor = Color.White,
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = 690.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            contentPadding = PaddingValues(start = 18.dp, end = 18.dp, bottom = 28.dp),
        ) {
            item { ItemSheetHeader(item, merchant) }
            if (!item.description.isNullOrBlank()) {
                item { ItemDescriptionText(item) }
            }
            if (!available) item { UnavailableNotice(item, merchant) }
            // Only the exact roundingMode value "unit_up_peso" shows the rounding notice.
            if (item.roundingMode == "unit_up_peso") item { UnitRoundingNotice() }
            // Each section gets the MutableState itself rather than the current set, so it can
            // replace the selection directly and validity and price update on the next
            // recomposition.
            items(item.optionGroups.size, key = { item.optionGroups[it].id }) { index ->
                OptionGroupSection(item.optionGroups[index], selectedState)
            }
            // The quantity card gets the writable state in the same way, together with the current
            // unit price estimate.
            item { ItemQuantityCard(quantityState, estimatedUnit) }
            // The button receives the selection and quantity read in this composition, which are
            // the values passed to onAdd when it is tapped.
            item { AddToCartButton(valid, available, onAdd, selected, quantity, item) }
        }
    }
}

/**
 * The whole card is the tap target for opening the cart; the count is shown as given.
 */
@Composable
private fun CartBanner(cartCount: Int, onOpenCart: () -> Unit) {
    Card(
        onClick = onOpenCart,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        colors = CardDefaults.cardColors(containerColor = GarrerelGreen, contentColor = Color.White),
    ) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.ShoppingCart, contentDescription = null)
            Text("$cartCount in your cart", Modifier.weight(1f).padding(start = 10.dp), fontWeight = FontWeight.Bold)
            Text("View cart", fontWeight = FontWeight.Black)
        }
    }
}

/**
 * Holds no text of its own: the caller keeps the value and must feed each change back through
 * onValueChange.
 */
@Composable
private fun SearchField(value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        placeholder = { Text("Search this menu") },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        singleLine = true,
        shape = RoundedCornerShape(26.dp),
    )
}

/**
 * The leading "All" chip selects null. Tapping a chip that is already selected sends its id again
 * rather than clearing it, so "All" is the only way back to the full list.
 */
@Composable
private fun CategoryChips(categories: List<MenuCategoryDto>, activeCategory: Int?, onSelect: (Int?) -> Unit) {
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        item { FilterChip(selected = activeCategory == null, onClick = { onSelect(null) }, label = { Text("All") }) }
        items(categories.size, key = { categories[it].id }) { index ->
            val category = categories[index]
            FilterChip(selected = activeCategory == category.id, onClick = { onSelect(category.id) }, label = { Text(category.name) })
        }
    }
}

/**
 * The message depends on the merchant's full category list, not the filtered one, so a store that
 * has categories always gets the search message.
 */
@Composable
private fun EmptyMenuNotice(merchant: MerchantDetailDto) {
    Text(
        if (merchant.categories.isEmpty()) "This store has no menu items yet." else "No menu items match your search.",
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun CategoryHeader(category: MenuCategoryDto) {
    Text(category.name, Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
}

/**
 * The content description names the item, so screen readers can tell apart the add buttons in the
 * list.
 */
@Composable
private fun QuickAddIcon(item: MenuItemDto) = Icon(Icons.Default.Add, contentDescription = "Add ${item.name}")

@Composable
private fun ItemSheetHeader(item: MenuItemDto, merchant: MerchantDetailDto) {
    Column {
        Text(item.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
        Text(merchant.name, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * It is only added for a non-blank description, so orEmpty simply turns the nullable type into
 * plain text.
 */
@Composable
private fun ItemDescriptionText(item: MenuItemDto) = Text(item.description.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)

/**
 * Sold out is checked first, so an unavailable item in a closed store names the item rather than
 * the store.
 */
@Composable
private fun UnavailableNotice(item: MenuItemDto, merchant: MerchantDetailDto) {
    Text(
        if (!item.available) "${item.name} is sold out." else "${merchant.name} is not accepting orders right now.",
        color = Color(0xFFA52A1D),
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun UnitRoundingNotice() = Text(
    "Priced by weight or unit and rounded up to the next whole peso.",
    style = MaterialTheme.typography.bodySmall,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
)

/**
 * Enabled only when every group's limits are met and the product can be ordered, and then it
 * passes the chosen ids and quantity to onAdd.
 */
@Composable
private fun AddToCartButton(valid: Boolean, available: Boolean, onAdd: (Set<Int>, Int) -> Unit, selected: Set<Int>, quantity: Int, item: MenuItemDto) {
    Button(onClick = { onAdd(selected, quantity) }, enabled = valid && available, modifier = Modifier.fillMaxWidth().height(52.dp)) {
        ItemOptionsButtonLabel(item, available)
    }
}
