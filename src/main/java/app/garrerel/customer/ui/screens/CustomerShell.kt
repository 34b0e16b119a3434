/*
 * Builds the customer app's outer frame around whichever CustomerScreen the state names: a top
 * bar, a bottom tab bar, a message banner, an animated content area and a loading overlay.
 * CustomerShell reads everything from CustomerUiState, sends back presses, tab taps, notification
 * opens and banner dismissals to CustomerViewModel, and passes its other callbacks on to the
 * screen content. It keeps no state of its own beyond animation values. Which bars appear is
 * decided per screen by three sets, while screenTitle, label and icon map the enums to text and
 * icons.
 */
package app.garrerel.customer.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.garrerel.customer.ui.CustomerAuthMode
import app.garrerel.customer.ui.CustomerScreen
import app.garrerel.customer.ui.CustomerTab
import app.garrerel.customer.ui.CustomerUiState
import app.garrerel.customer.ui.CustomerViewModel
import app.garrerel.customer.ui.components.LoadingOverlay
import app.garrerel.customer.ui.components.MessageBanner
import app.garrerel.customer.ui.theme.GarrerelCream
import app.garrerel.customer.ui.theme.GarrerelGreen
import app.garrerel.customer.ui.theme.GarrerelOrange

/**
 * The four callbacks are not used here; they are only handed on to CustomerScreenContent.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("LongParameterList")
@Composable
fun CustomerShell(
    state: CustomerUiState,
    viewModel: CustomerViewModel,
    onSaveAddress: (String, String, String, Double, Double) -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenAccountDeletion: () -> Unit,
    onChangeLocation: () -> Unit,
) {
    // System back is intercepted everywhere except the HOME screen on the HOME tab, where the
    // handler is disabled and the system handles back itself; elsewhere the view model decides
    // where back leads.
    BackHandler(enabled = state.screen != CustomerScreen.HOME || state.tab != CustomerTab.HOME) {
        viewModel.navigateBack()
    }

    // HOME and ACCOUNT draw edge to edge because the top bar is dropped for them, so any title
    // screenTitle gives those two screens never appears in this shell.
    val fullCanvas = state.screen in setOf(CustomerScreen.HOME, CustomerScreen.ACCOUNT)
    // Screens that show a back arrow in the top bar. STORES, CART and ORDERS get a titled bar with
    // no arrow, and HOME and ACCOUNT have no bar at all.
    val canGoBack = state.screen in setOf(
        CustomerScreen.MERCHANT,
        CustomerScreen.ERRAND,
        CustomerScreen.ORDER,
        CustomerScreen.NOTIFICATIONS,
        CustomerScreen.MENU_PROFILE,
        CustomerScreen.MENU_ADDRESSES,
        CustomerScreen.MENU_SECURITY,
        CustomerScreen.MENU_COUPONS,
        CustomerScreen.SUPPORT,
        CustomerScreen.AUTH,
    )
    // The bottom bar is hidden on auth, order tracking, notifications, the menu sub-pages and
    // support; MERCHANT and ERRAND keep it even though they also show a back arrow.
    val showBottom = state.screen !in setOf(
        CustomerScreen.AUTH,
        CustomerScreen.ORDER,
        CustomerScreen.NOTIFICATIONS,
        CustomerScreen.MENU_PROFILE,
        CustomerScreen.MENU_ADDRESSES,
        CustomerScreen.MENU_SECURITY,
        CustomerScreen.MENU_COUPONS,
        CustomerScreen.SUPPORT,
    )

    Scaffold(
        topBar = {
            if (!fullCanvas) {
                CenterAlignedTopAppBar(
                    title = {
                        Text(
                            text = screenTitle(state),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    navigationIcon = {
                        if (canGoBack) {
                            IconButton(onClick = viewModel::navigateBack) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Go back")
                            }
                        }
                    },
                    actions = {
                        if (state.tab == CustomerTab.HOME || state.tab == CustomerTab.ACCOUNT) {
                            // The bell depends on the selected tab, not the screen. Since the bar
                            // itself is absent on the HOME and ACCOUNT screens, it only shows on
                            // other screens while the HOME or ACCOUNT tab is selected.
                            IconButton(onClick = { viewModel.openNotifications() }) {
                                // The count badge is left out when alertCount is zero or below,
                                // leaving a bare bell.
                                BadgedBox(badge = { if (state.alertCount > 0) Badge { Text(state.alertCount.toString()) } }) {
                                    Icon(Icons.Filled.Notifications, contentDescription = "Notifications")
                                }
                            }
                        }
                    },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = GarrerelCream,
                    ),
                )
            }
        },
        bottomBar = {
            if (showBottom) {
                // Tab taps go straight to chooseTab, and cartCount feeds the badge on the centre
                // cart button.
                CustomerBottomBar(
                    selected = state.tab,
                    cartCount = state.cartCount,
                    onSelect = viewModel::chooseTab,
                )
            }
        },
        containerColor = GarrerelCream,
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                (state.error ?: state.message)?.let {
                    // When both an error and a message are set, the error wins and the banner is
                    // styled as an error; the message shows only once error is null. Dismissing
                    // either one calls clearMessage.
                    Box(Modifier.padding(horizontal = 16.dp, vertical = 5.dp)) {
                        MessageBanner(
                            text = it,
                            isError = state.error != null,
                            onDismiss = viewModel::clearMessage,
                        )
                    }
                }

                // Keyed on state.screen, so a transition runs only when the screen changes, not on
                // other state updates. Incoming content fades in from zero and scales up from
                // 98.5% over 190 ms, while outgoing content fades out in 110 ms, so the old screen
                // is gone before the new one settles. weight(1f) gives it all the height left
                // under the banner. CustomerScreenContent is handed the lambda's screen rather
                // than state.screen, so each side of a transition gets its own screen.
                AnimatedContent(
                    targetState = state.screen,
                    transitionSpec = {
                        (
                            fadeIn(animationSpec = tween(190), initialAlpha = 0f) +
                                scaleIn(animationSpec = tween(190), initialScale = 0.985f)
                            ) togetherWith
                            fadeOut(animationSpec = tween(110), targetAlpha = 0f)
                    },
                    label = "customer-screen",
                    modifier = Modifier.weight(1f),
                ) { screen ->
                    CustomerScreenContent(
                        state = state,
                        viewModel = viewModel,
                        onChangeLocation = onChangeLocation,
                        onSaveAddress = onSaveAddress,
                        onOpenPrivacy = onOpenPrivacy,
                        onOpenAccountDeletion = onOpenAccountDeletion,
                    )(this, screen)
                }
            }
            // Drawn after the Column inside the same Box, so it sits on top of both the banner and
            // the content. It is always composed and gets only the busy flag.
            LoadingOverlay(state.busy)
        }
    }
}

/**
 * Gives one slot to each CustomerTab entry, in enum declaration order, and each slot has weight
 * 1f, so all slots share the width equally. CART gets the raised circular item and every other tab
 * gets the pill item. A new tab gets a slot automatically, but label and icon must each gain a
 * case before the code compiles.
 */
@Composable
private fun CustomerBottomBar(
    selected: CustomerTab,
    cartCount: Int,
    onSelect: (CustomerTab) -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        color = Color.White,
        shadowElevation = 8.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp)
                .padding(horizontal = 5.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CustomerTab.entries.forEach { tab ->
                if (tab == CustomerTab.CART) {
                    CenterCartItem(
                        selected = selected == tab,
                        count = cartCount,
                        onClick = { onSelect(tab) },
                        modifier = Modifier.weight(1f),
                    )
                } else {
                    RegularBottomItem(
                        tab = tab,
                        selected = selected == tab,
                        onClick = { onSelect(tab) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

@Composable
private fun RegularBottomItem(
    tab: CustomerTab,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Icon tint and pill background animate over 180 ms between the selected and unselected look.
    // The label colour below switches instantly and turns orange rather than the icon's green.
    val iconColor by animateColorAsState(
        targetValue = if (selected) GarrerelGreen else Color(0xFF565B59),
        animationSpec = tween(180),
        label = "bottom-icon-color",
    )
    val pillColor by animateColorAsState(
        targetValue = if (selected) Color(0xFFE2F3E9) else Color.Transparent,
        animationSpec = tween(180),
        label = "bottom-pill-color",
    )
    // The selected icon grows to 108% on a bouncy spring. It is applied through graphicsLayer
    // below, so it changes only the drawing, not the layout, and neighbouring items never shift.
    val scale by animateFloatAsState(
        targetValue = if (selected) 1.08f else 1f,
        animationSpec = spring(dampingRatio = 0.66f, stiffness = 520f),
        label = "bottom-icon-scale",
    )
    // The whole slot height is the touch target, not just the icon.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The pill is a fixed 51 by 35 dp box and is transparent when unselected, so only the
            // icon shows.
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = pillColor,
            ) {
                Box(
                    modifier = Modifier
                        .width(51.dp)
                        .height(35.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = tab.icon(),
                        contentDescription = tab.label(),
                        tint = iconColor,
                        modifier = Modifier.size(24.dp).graphicsLayer {
                            scaleX = scale
                            scaleY = scale
                        },
                    )
                }
            }
            Text(
                text = tab.label(),
                color = if (selected) GarrerelOrange else Color(0xFF565B59),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = if (selected) FontWeight.Black else FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun CenterCartItem(
    selected: Boolean,
    count: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The circle turns from green to orange over 190 ms when selected, and the spring below scales
    // it to 106%.
    val circleColor by animateColorAsState(
        targetValue = if (selected) GarrerelOrange else GarrerelGreen,
        animationSpec = tween(190),
        label = "cart-color",
    )
    val scale by animateFloatAsState(
        targetValue = if (selected) 1.06f else 1f,
        animationSpec = spring(dampingRatio = 0.62f, stiffness = 440f),
        label = "cart-scale",
    )
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The circle is lifted 5 dp by offset and scaled in graphicsLayer. Both change only
            // where it is drawn, so the row still lays out the 54 dp circle at its unshifted
            // place. The 4 dp white border sets it apart from the bar behind it.
            Surface(
                shape = CircleShape,
                color = circleColor,
                border = BorderStroke(4.dp, Color.White),
                shadowElevation = 8.dp,
                modifier = Modifier
                    .offset(y = (-5).dp)
                    .size(54.dp)
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                    },
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // The badge appears only when count is above zero.
                    BadgedBox(
                        badge = {
                            // Nudge the badge up and out towards the circle's top-right corner.
                            if (count > 0) Badge(modifier = Modifier.offset(x = 7.dp, y = (-7).dp)) { Text(count.toString()) }
                        },
                    ) {
                        // The icon has no content description. clickable merges its children's
                        // semantics, so the visible Cart label below names the button.
                        Icon(Icons.Filled.ShoppingCart, contentDescription = null)
                    }
                }
            }
            // Shifted up 4 dp to stay close to the lifted circle. Unlike the regular items, its
            // weight is always Black and only its colour marks selection.
            Text(
                text = "Cart",
                modifier = Modifier.offset(y = (-4).dp),
                color = if (selected) GarrerelOrange else Color(0xFF565B59),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Black,
            )
        }
    }
}

/**
 * Exhaustive over CustomerScreen, so a new screen fails to compile until it has a title. MERCHANT
 * falls back to "Merchant" when selectedMerchant is null. AUTH reads "Welcome back" only for
 * LOGIN, and any other auth mode reads "Create account".
 */
internal fun screenTitle(state: CustomerUiState): String = when (state.screen) {
    CustomerScreen.HOME -> "GarrerelAPP"
    CustomerScreen.STORES -> "Stores"
    CustomerScreen.MERCHANT -> state.selectedMerchant?.name ?: "Merchant"
    CustomerScreen.ERRAND -> "Garrerel Errand"
    CustomerScreen.CART -> "My Cart"
    CustomerScreen.ORDERS -> "My Orders"
    CustomerScreen.ORDER -> "Track Order"
    CustomerScreen.NOTIFICATIONS -> "Notifications"
    CustomerScreen.ACCOUNT -> "Menu"
    CustomerScreen.MENU_PROFILE -> "Update profile"
    CustomerScreen.MENU_ADDRESSES -> "Saved places"
    CustomerScreen.MENU_SECURITY -> "Password & security"
    CustomerScreen.MENU_COUPONS -> "Available coupons"
    CustomerScreen.SUPPORT -> "Help & Support"
    CustomerScreen.AUTH -> if (state.authMode == CustomerAuthMode.LOGIN) "Welcome back" else "Create account"
}

/**
 * The ACCOUNT tab is labelled "Menu", matching the ACCOUNT screen title. The label also serves as
 * the icon's content description in RegularBottomItem.
 */
private fun CustomerTab.label(): String = when (this) {
    CustomerTab.HOME -> "Home"
    CustomerTab.STORES -> "Stores"
    CustomerTab.CART -> "Cart"
    CustomerTab.ORDERS -> "Orders"
    CustomerTab.ACCOUNT -> "Menu"
}

/**
 * The CART icon here is never drawn by the bar, because CART always goes to CenterCartItem, which
 * draws its own cart icon.
 */
private fun CustomerTab.icon(): ImageVector = when (this) {
    CustomerTab.HOME -> Icons.Filled.Home
    CustomerTab.STORES -> Icons.Filled.Storefront
    CustomerTab.CART -> Icons.Filled.ShoppingCart
    CustomerTab.ORDERS -> Icons.AutoMirrored.Filled.ReceiptLong
    CustomerTab.ACCOUNT -> Icons.Filled.Menu
}
