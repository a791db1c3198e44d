/*
 * Fetches handbook modules, categories, article lists, single articles and calendar rows from
 * FlowerBaodianApi, wrapping each call in safeApiCall so callers always receive a NetworkResult.
 * List endpoints unwrap the items field on success, while article list and detail return the
 * response data unchanged. The API service is built from NetworkManager on its first use, after
 * App has initialized it.
 */
package com.example.androidemptyproject.data

import com.example.androidemptyproject.net.api.FlowerArticleDto
import com.example.androidemptyproject.net.api.FlowerArticleListData
import com.example.androidemptyproject.net.api.FlowerBaodianApi
import com.example.androidemptyproject.net.api.FlowerCalendarRowDto
import com.example.androidemptyproject.net.api.FlowerCategoryDto
import com.example.androidemptyproject.net.api.FlowerModuleDto
import com.example.androidemptyproject.net.base.BaseRepository
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.net.http.NetworkManager

/**
 * 宝典数据访问层
 */
class FlowerBaodianRepository : BaseRepository() {

    companion object {
        const val MODULE_CARE = "care"
        const val MODULE_WIKI = "wiki"
        const val MODULE_FLOWER_CAL = "flower_calendar"
        const val MODULE_VEG_CAL = "veg_calendar"

        val REGIONS = RegionClimate.orderedRegions
        const val DEFAULT_REGION = "华北"
    }

    /**
     * Lazy, so the service is created only when the first request is made and then reused by every
     * method.
     */
    private val api: FlowerBaodianApi by lazy {
        NetworkManager.createService(FlowerBaodianApi::class.java)
    }

    suspend fun modules(): NetworkResult<List<FlowerModuleDto>> {
        val result = safeApiCall { api.getModules() }
        // On Success, keeps only the items list from the response data; Failure is passed through
        // unchanged.
        return when (result) {
            is NetworkResult.Success -> NetworkResult.Success(result.data.items)
            is NetworkResult.Failure -> result
        }
    }

    suspend fun categories(moduleCode: String?): NetworkResult<List<FlowerCategoryDto>> {
        val result = safeApiCall { api.getCategories(moduleCode) }
        return when (result) {
            is NetworkResult.Success -> NetworkResult.Success(result.data.items)
            is NetworkResult.Failure -> result
        }
    }

    /**
     * Null moduleCode or categoryId are forwarded as given; paging defaults to page 1 with 20
     * items.
     */
    suspend fun articles(
        moduleCode: String? = null,
        categoryId: Int? = null,
        page: Int = 1,
        pageSize: Int = 20
    ): NetworkResult<FlowerArticleListData> {
        // Unlike the list methods, returns FlowerArticleListData whole rather than extracting
        // items.
        return safeApiCall {
            api.getArticles(moduleCode, categoryId, page, pageSize)
        }
    }

    suspend fun article(id: Int): NetworkResult<FlowerArticleDto> {
        return safeApiCall { api.getArticle(id) }
    }

    /**
     * Month and regionName default to null and are forwarded unchanged, so the API decides what an
     * absent filter means.
     */
    suspend fun calendar(
        moduleCode: String?,
        month: Int? = null,
        regionName: String? = null
    ): NetworkResult<List<FlowerCalendarRowDto>> {
        val result = safeApiCall { api.getCalendar(moduleCode, month, regionName) }
        return when (result) {
            is NetworkResult.Success -> NetworkResult.Success(result.data.items)
            is NetworkResult.Failure -> result
        }
    }

}
