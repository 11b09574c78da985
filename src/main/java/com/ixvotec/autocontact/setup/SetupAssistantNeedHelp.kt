/*
 * Renders the fixed "Need help?" prompt as a single Text when invoked as a composable inside a
 * Row.
 */
package com.ixvotec.autocontact.setup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SetupAssistantNeedHelp {
    @Composable
    operator fun invoke(scope: RowScope) { Text("Need help? See the guide with pictures") }
}
