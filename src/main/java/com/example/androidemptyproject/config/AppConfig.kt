/*
 * Compile-time constants shared across the app: package name, contact email, splash countdown
 * length in seconds, and the web pages for agreements and site information.
 */
package com.example.androidemptyproject.config

object AppConfig {
    const val PACKAGE_NAME = "com.spellbox.plantcare"
    const val CONTACT_EMAIL = "contact@mail.example"
    const val SPLASH_COUNTDOWN_SECONDS = 3

    const val USER_AGREEMENT_URL = "https://agreement.example/agreement/YOUR_APP_ID/user"
    const val PRIVACY_POLICY_URL = "https://agreement.example/agreement/YOUR_APP_ID/privacy"
    const val ABOUT_US_URL = "https://site.example/about"
    const val BUSINESS_COOPERATION_URL = "https://site.example/business"
}
