/*
 * Sets the status text after a model save, noting that a descriptor JSON is still needed.
 */
package cn.dorvaza.king.ui

import androidx.compose.runtime.MutableState

internal class ModelSavedSuspend(
    private val message: MutableState<String>,
) {
    suspend operator fun invoke() {
        message.value = "ONNX 模型已保存；另需导入模型描述 JSON，下一次采集自动加载"
    }
}
