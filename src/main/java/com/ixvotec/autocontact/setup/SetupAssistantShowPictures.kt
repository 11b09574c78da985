/*
 * Renders the fixed "Show me with pictures" label as a single Text when invoked inside a Row.
 */
package com.ixvotec.autocontact.setup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SetupAssistantShowPictures {
    @Composable
    operator fun invoke(scope: RowScope) { Text("Show me with pictures") }
}
