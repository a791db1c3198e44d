/*
 * Declares the flower-baodian v1 endpoints as suspend functions that Retrofit turns into GET calls
 * relative to the base URL, each returning an ApiResponse wrapper whose data may be null. Filters
 * are nullable query values, and Retrofit leaves out a query parameter whose value is null, so
 * calls left at their defaults fetch unfiltered results; articles default to page 1 with 20 per
 * page.
 */
package com.example.androidemptyproject.net.api

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 花卉宝典 **v1** 接口；路径相对于 baseUrl（`{origin}/api/`）。
 */
interface FlowerBaodianApi {

    @GET("flower-baodian/v1/modules")
    suspend fun getModules(): ApiResponse<FlowerModuleListData?>

    @GET("flower-baodian/v1/categories")
    suspend fun getCategories(
        @Query("module_code") moduleCode: String? = null
    ): ApiResponse<FlowerCategoryListData?>

    /**
     * 文章列表（分页）。
     */
    @GET("flower-baodian/v1/articles")
    suspend fun getArticles(
        @Query("module_code") moduleCode: String? = null,
        @Query("category_id") categoryId: Int? = null,
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 20
    ): ApiResponse<FlowerArticleListData?>

    /**
     * The article id is placed into the path, so id 7 requests flower-baodian/v1/articles/7.
     */
    @GET("flower-baodian/v1/articles/{id}")
    suspend fun getArticle(
        @Path("id") articleId: Int
    ): ApiResponse<FlowerArticleDto?>

    /**
     * 农事日历列表接口（月+地区）：`GET flower-baodian/v1/calendar`。
     */
    @GET("flower-baodian/v1/calendar")
    suspend fun getCalendar(
        @Query("module_code") moduleCode: String?,
        @Query("month") month: Int? = null,
        @Query("region_name") regionName: String? = null
    ): ApiResponse<FlowerCalendarListData?>
}
