/*
 * Reads phone numbers or email addresses from a document chosen by URI and returns the unique
 * valid values together with a count of rejected entries. The format is picked only by whether the
 * lowercased URI text ends in ".csv": CSV input is split into cells, and anything else is read one
 * line per entry. Both importers normalize each entry, count rejects, and deduplicate at the end.
 */
package com.ixvotec.autocontact.util

import android.content.ContentResolver
import android.net.Uri
import com.opencsv.CSVReader
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Keeps digits only, so "+1 (555) 010" becomes "1555010" and the plus sign is lost.
 */
private fun normalizePhone(raw: String): String = raw.filter { it.isDigit() }

private fun normalizeEmail(raw: String): String = raw.trim()

fun importPhones(resolver: ContentResolver, uri: Uri): ImportResult {
    // Content URIs often lack a file extension, so such sources fall through to line-by-line
    // parsing even if they hold CSV.
    val name = uri.toString().lowercase()
    val phones = mutableListOf<String>()
    var invalid = 0
    resolver.openInputStream(uri).use { stream ->
        stream ?: return ImportResult(emptyList(), 0)
        when {
            name.endsWith(".csv") -> CSVReader(InputStreamReader(stream)).use { reader ->
                reader.forEach { row ->
                    row.forEach { cell ->
                        val p = normalizePhone(cell)
                        // Each cell is judged on its own, so empty CSV columns add to the invalid
                        // count.
                        if (p.isNotBlank()) phones.add(p) else invalid++
                    }
                }
            }

            else -> BufferedReader(InputStreamReader(stream)).useLines { lines ->
                lines.forEach { line ->
                    val p = normalizePhone(line)
                    if (p.isNotBlank()) phones.add(p) else invalid++
                }
            }
        }
    }
    // distinct keeps the first occurrence in read order, and duplicates are not added to the
    // invalid count.
    return ImportResult(phones.map { it.trim() }.filter { it.isNotBlank() }.distinct(), invalid)
}

fun importEmails(resolver: ContentResolver, uri: Uri): ImportResult {
    val name = uri.toString().lowercase()
    val emails = mutableListOf<String>()
    var invalid = 0
    resolver.openInputStream(uri).use { stream ->
        stream ?: return ImportResult(emptyList(), 0)
        when {
            name.endsWith(".csv") -> CSVReader(InputStreamReader(stream)).use { reader ->
                reader.forEach { row ->
                    row.forEach { cell ->
                        val e = normalizeEmail(cell)
                        // The only validity test is the presence of '@'.
                        if (e.contains("@")) emails.add(e) else invalid++
                    }
                }
            }

            else -> BufferedReader(InputStreamReader(stream)).useLines { lines ->
                lines.forEach { line ->
                    val e = normalizeEmail(line)
                    if (e.contains("@")) emails.add(e) else invalid++
                }
            }
        }
    }
    val unique = emails.map { it.trim() }.filter { it.isNotBlank() }.distinctBy { it.lowercase() }
    return ImportResult(unique, invalid)
}
