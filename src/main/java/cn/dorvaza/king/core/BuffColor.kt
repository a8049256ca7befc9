/*
 * Names the two buff colours.
 */
package cn.dorvaza.king.core

enum class BuffColor { RED, BLUE }
