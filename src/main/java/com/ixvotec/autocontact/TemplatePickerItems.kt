/*
 * Renders message templates as rows inside a lazy list, one row per entry of filtered in list
 * order. The class is itself a function of LazyListScope, so it can be passed where a LazyColumn
 * content block is expected. Each row spans the full width, shows the title, and calls onPick with
 * its template when tapped. The row whose id matches selected also shows a check mark, and every
 * row is followed by a divider.
 */
package com.ixvotec.autocontact

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvotec.autocontact.db.MessageTemplate

internal class TemplatePickerItems(
    private val filtered: List<MessageTemplate>,
    private val onPick: (MessageTemplate) -> Unit,
    private val selected: MessageTemplate?,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyListScope: LazyListScope) {
        // No key is given, so rows are identified by position, and an empty list emits no rows.
        lazyListScope.items(filtered) { t ->
            val onPickClick = remember(onPick, t) {
                {
                    // The remembered lambda is keyed on onPick and t, so recompositions reuse the
                    // same click handler until either one changes.
                    onPick(t)
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onPickClick)
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A weight of 1 lets the title take all the width the optional icon leaves, which
                // keeps the check at the row's end.
                Text(
                    text = t.title,
                    modifier = Modifier.weight(1f),
                )
                // Check mark on the currently selected template
                if (selected != null && selected.id == t.id) {
                    // The match is by id alone, so a selected copy with other field values still
                    // gets the check, and a null selected shows none.
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                    )
                }
            }
            Divider()
        }
    }

}
