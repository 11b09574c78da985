/*
 * Click handler for editing one template: it stores t in editing first, then sets showEdit, so
 * anything shown by showEdit already finds t.
 */
package com.ixvotec.autocontact

import com.ixvotec.autocontact.db.MessageTemplate

internal class TemplateEditClick(
    private val t: MessageTemplate,
    private val editing: androidx.compose.runtime.MutableState<MessageTemplate?>,
    private val showEdit: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        editing.value = t
        showEdit.value = true
    }

}
