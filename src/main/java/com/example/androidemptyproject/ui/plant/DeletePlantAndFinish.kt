package com.example.androidemptyproject.ui.plant

/**
 * 删除当前植物后关闭详情页。
 */
internal suspend fun PlantDetailActivity.deletePlantAndFinish() {
    // finish() runs only after the delete returns; if it throws, the page stays open.
    repo.deletePlant(plantId)
    finish()
}
