/*
 * Click handler that deletes one template: each tap launches vm.deleteTemplate(t) in a new
 * coroutine in scope, so the caller is not blocked.
 */
package com.ixvotec.autocontact

import com.ixvotec.autocontact.db.MessageTemplate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TemplateDeleteClick(
    private val scope: CoroutineScope,
    private val vm: MainVm,
    private val t: MessageTemplate,
) : () -> Unit {

    override fun invoke() {
        scope.launch { vm.deleteTemplate(t) }
    }

}
