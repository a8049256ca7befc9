/*
 * Lists where a value came from, each with a Chinese display label.
 */
package cn.dorvaza.king.core

enum class Source(val label: String) { OCR("画面文字"), TEMPLATE("头像模板"), MODEL("本地模型"), MANUAL("人工校正"), ESTIMATE("概率推断") }
