package consentbuilder

import consent.ConsentRequest

/** Stand-in for the consent library's request builder (the library can't be had here). */
class ConsentRequestBuilder {
    private var level = ConsentRequest.Level.MUST
    private var fallbackLevel = ConsentRequest.Level.MUST
    private var licensed = false

    fun setLevel(level: ConsentRequest.Level): ConsentRequestBuilder = apply { this.level = level }

    fun setFallbackLevel(level: ConsentRequest.Level): ConsentRequestBuilder = apply { fallbackLevel = level }

    fun setLicensed(licensed: Boolean): ConsentRequestBuilder = apply { this.licensed = licensed }

    fun build(): ConsentRequest = ConsentRequest(level, fallbackLevel, licensed)
}
