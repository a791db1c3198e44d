package com.example.androidemptyproject.ui.onboarding

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** 引导页的一页内容。 */
data class OnboardingPage(
    @DrawableRes val imageRes: Int,
    @StringRes val titleRes: Int,
    @StringRes val subtitleRes: Int
)
