/*
 * Click handler for editing one template: it stores t in editing first, then sets showEdit, so
 * anything shown by showEdit already finds t.
 */
package com.ixvotec.autocontact

import androidx.compose.runtime.MutableState
import com.ixvotec.autocontact.db.MessageTemplate

internal class TemplateEditClick(
    private val t: MessageTemplate,
    private val editing: MutableState<MessageTemplate?>,
    private val showEdit: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        editing.value = t
        showEdit.value = true
    }

}
