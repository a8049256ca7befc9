/*
 * Pairs a template file on disk with its kind, id and variant.
 */
package cn.dorvaza.king.data

import java.io.File

data class StoredTemplate(
    val kind: String,
    val id: String,
    val variant: String,
    val file: File,
)
