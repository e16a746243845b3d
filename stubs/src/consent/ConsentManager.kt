package consent

import consentbuilder.ConsentRequestBuilder

/**
 * Stand-in for the consent library's manager (the library can't be had here). It keeps the requests submitted to it
 * and shows no consent form.
 */
class ConsentManager {
    val requests = ArrayList<ConsentRequest>()

    /** Builds the request and records it. */
    fun submitRequest(builder: ConsentRequestBuilder) {
        requests.add(builder.build())
    }
}
