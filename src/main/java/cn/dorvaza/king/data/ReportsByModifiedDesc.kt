/*
 * Descending comparator on lastModified, so files reporting 0, such as missing ones, sort last.
 */
package cn.dorvaza.king.data

import java.io.File

// 按最后修改时间从新到旧排列报告文件。
class ReportsByModifiedDesc : Comparator<File> {
    override fun compare(a: File, b: File) = b.lastModified().compareTo(a.lastModified())
}
