/*
 * Holds the imported entries as strings, together with a count of the entries that were skipped.
 */
package com.ixvotec.autocontact.util

data class ImportResult(val items: List<String>, val skipped: Int)
