/*
 * Draws one menu option group as a header and a list of options, and edits a set of chosen option
 * ids held by the caller. Every tap rebuilds the whole set. Single-choice groups replace their own
 * ids through selectSingleOption. Multi-choice groups add or remove through toggleOption. Both
 * keep ids that are not in this group. Writing selected.value recomposes every section that reads
 * it.
 */
package app.garrerel.customer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.garrerel.customer.data.MenuOptionDto
import app.garrerel.customer.data.OptionGroupDto
import app.garrerel.customer.ui.components.money
import app.garrerel.customer.ui.theme.GarrerelGreen

/**
 * A group counts as single-choice only when maximumChoices is exactly 1. Any other maximum,
 * including 0, gets checkboxes.
 */
@Composable
internal fun OptionGroupSection(group: OptionGroupDto, selected: MutableState<Set<Int>>) {
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(group.name, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
                // Uses the same test as the radio/checkbox choice below, so the label matches the
                // control.
                Text(
                    if (group.maximumChoices == 1) "Select one" else "Choose ${group.minimumChoices}\u2013${group.maximumChoices}",
                    color = GarrerelGreen,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The badge depends only on minimumChoices, so a group with a minimum of 0 shows none
            // even when its maximum is 1.
            if (group.minimumChoices > 0) {
                Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFFFECE8)) {
                    Text("Required", Modifier.padding(horizontal = 7.dp, vertical = 3.dp), color = Color(0xFFC45800), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // Dividers go between options only, so a group of three options draws two.
        group.options.forEachIndexed { index, option ->
            if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.45f))
            // Read once per option on each composition; it drives the control, the bold name and
            // the price colour together.
            val chosen = option.id in selected.value
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (group.maximumChoices == 1) {
                    // Clicking the option that is already chosen leaves it selected, so a
                    // single-choice group cannot be cleared from here.
                    RadioButton(chosen, { selectSingleOption(group, option, selected) })
                } else {
                    // The checkbox passes its new state, true when ticking and false when
                    // unticking, and toggleOption adds or drops the option by it.
                    Checkbox(chosen, { checked -> toggleOption(group, option, selected, checked) })
                }
                // Weight 1 lets the name take the spare width, so the price sits at the end of the
                // row.
                Text(option.name, modifier = Modifier.weight(1f), fontWeight = if (chosen) FontWeight.Bold else FontWeight.Normal)
                // A group whose kind is "variant" shows each price as is; any other kind adds a
                // leading plus, so 2500 centavos shows as money(2500) or +money(2500).
                Text(
                    if (group.kind == "variant") money(option.priceCentavos) else "+${money(option.priceCentavos)}",
                    color = if (chosen) GarrerelGreen else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

// Replaces this group's selection with the given option, keeping other groups' choices.
private fun selectSingleOption(
    group: OptionGroupDto,
    option: MenuOptionDto,
    selected: MutableState<Set<Int>>,
) {
    // Example: with group ids [1, 2, 3] and selection {2, 9}, choosing 3 gives {9, 3}. Choosing
    // the option already chosen yields the same set again.
    val groupIds = group.options.map { it.id }
    selected.value = selected.value
        .filter { it !in groupIds }
        .plus(option.id)
        .toSet()
}

// Adds or removes the option, keeping at most maximumChoices options of this group selected.
private fun toggleOption(
    group: OptionGroupDto,
    option: MenuOptionDto,
    selected: MutableState<Set<Int>>,
    checked: Boolean,
) {
    val groupIds = group.options.map { it.id }
    // The set is shared by every group, so choices outside this group are carried over untouched.
    val others = selected.value.filter { it !in groupIds }
    // The group's other chosen options, in the group's listed order, leaving out the option being
    // toggled so it is never counted twice.
    val remaining = group.options
        .filter { it.id in selected.value && it.id != option.id }
        .map { it.id }
    selected.value = if (checked) {
        // Keeps the first maximumChoices - 1 already-chosen options in the group's listed order,
        // not in the order they were picked, then adds the new one. With a maximum of 2 and A, B
        // chosen, checking C gives {A, C}. A maximum of 0 or less still leaves the new option
        // selected.
        others.plus(remaining.take((group.maximumChoices - 1).coerceAtLeast(0))).plus(option.id).toSet()
    } else {
        // Unchecking only removes the option; minimumChoices is not enforced here.
        others.plus(remaining).toSet()
    }
}
