/*
 * Builds request URLs for the map web server and runs GET and POST requests against it, returning
 * raw text or parsed JSON. Most URLs start from a shared AtlUrlBuilder, created on first use from
 * the server type resource and kept in a field. Every request opens its connection through
 * openConnection2. That method either pins TLS to a certificate bundled as a raw resource, cached
 * in sslContext, or uses the platform default trust. Synchronous helpers return null and log on
 * failure. requestUrlAsync reads on the IO dispatcher and reports success or error to listeners on
 * the Main dispatcher.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.AppFiles
import app.geo.GeoMath
import app.geo.Logger
import app.geo.NetworkUtils
import app.geo.PolylineCodec
import app.geo.getErrorMessage
import geo2.GeoPoint2
import geo2.NamedLocation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import res.StringRes
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Utilities only related to the webserver.
 */
object MapWebApi {

    /**
     * Produces a form body of latLonCoords= followed by a JSON array of [lat, lon] pairs, with the
     * JSON left unescaped; for points (1.5, 2.5) and (3, 4) it gives
     * latLonCoords=[[1.5,2.5],[3.0,4.0]], and an empty list gives latLonCoords=[].
     * JSONArray.put(int, double) throws JSONException for NaN or infinite coordinates.
     */
    @Throws(JSONException::class)
    fun buildLatLonParam(points: List<GeoPoint2>): String {
        val arr1 = JSONArray()

        points.forEach {
            val arr2 = JSONArray()
            arr2.put(0, it.latitude)
            arr2.put(1, it.longitude)
            arr1.put(arr2)
        }

        return "latLonCoords=" + arr1.toString()
    }

    /**
     * Report a map url and the map type to the webserver.
     */
    fun reportUsage(ctx: Context, url: String, type: String) {
        // When the boolean resource is false, nothing is launched and no network access happens.
        if (!ctx.resources.getBoolean(R.bool.report_map_usage)) {
            return
        }

        val pkgName = ctx.applicationContext.packageName
        // this upload should work in background
        val scope = CoroutineScope(Dispatchers.IO)
        // The scope is created per call and tied to no lifecycle, so the caller returns at once
        // and the upload outlives it; the timeout bounds the whole block, including the config
        // lookup.
        scope.launch {
            withTimeout(1000) {
                var u = obtainServerConfig(ctx).buildUrl(8)
                u += "url=$url&type=$type&app=$pkgName"

                val httpClient = getHttpClient()
                // The fetch result is discarded.
                httpClient.fetch(u, 1000, 1000)
            }
        }
    }

    /**
     * Blocks the calling thread on the POST from fetchAltitudeJson. The reply must have the form
     * {"result":{"alts":[...]}} with exactly one number per point, and the points are updated in
     * place.
     */
    @Throws(JSONException::class)
    fun fillAltitudes(ctx: Context, points: List<GeoPoint2>) {
        val result = fetchAltitudeJson(ctx, points) ?: throw IllegalStateException("result is null")

        val altsJSON = JSONObject(result)
                .getJSONObject("result")
                .getJSONArray("alts")

        if (altsJSON == null) {
            throw IllegalStateException("alts are null")
        }

        if (points.size != altsJSON.length()) {
            throw IllegalStateException("alt size does not match point size!")
        }

        // Alts are matched by index, so for three points and alts [10.0, 12.5, 9.0] the second
        // point gets 12.5f.
        for (i in 0 until points.size) {
            val alt = altsJSON.getDouble(i)
            points[i].altitude = alt.toFloat()
        }
    }

    fun requestAtLatLonAsync(
        ctx: Context,
        lat: Double,
        lon: Double,
        onResultListener: JsonConsumer,
        onErrorListener: SignInListener
    ) {
        // The URL is built on the caller's thread, so a first call here may create the shared url
        // builder before the request moves to the IO dispatcher.
        val url = buildLatLonUrl(ctx, lat, lon)
        requestUrlAsync(ctx, url, onResultListener, onErrorListener)
    }

    fun requestAtPointAsync(
        ctx: Context, geoPoint: GeoPoint2, onResultListener: JsonConsumer,
        onErrorListener: SignInListener
    ) {
        requestAtLatLonAsync(ctx, geoPoint.latitude, geoPoint.longitude, onResultListener, onErrorListener)
    }

    /**
     * Execute a native GET request and get the resulting text.
     * Important: This call is synchronous!
     */
    fun fetchText(ctx: Context, url: String): String? {
        // Synchronous GET that returns the whole body, or null after logging any exception. An
        // error status makes inputStream throw, so it also yields null.
        var urlConnection: HttpURLConnection? = null
        try {
            urlConnection = openConnection2(ctx, url)

            val reader = BufferedReader(InputStreamReader(urlConnection.inputStream))
            return reader.use {
                // This return leaves fetchText itself after use closes the reader, and finally
                // still disconnects.
                return it.readText()
            }
        } catch (e: Exception) {
            Logger.logException(e)
        } finally { // always disconnect
            urlConnection?.disconnect()
        }

        return null
    }

    /**
     * The label is URL-encoded as UTF-8, so "My Place" becomes name=My+Place; the coordinates go
     * through GeoMath.calc.formatCoord unencoded.
     */
    @Throws(UnsupportedEncodingException::class)
    fun buildWaypointUrl(ctx: Context, wp: NamedLocation): String {
        val gp = wp.location

        val sb = StringBuilder(obtainServerConfig(ctx).buildUrl(3))
        sb.append("?name=")
            .append(URLEncoder.encode(wp.label, "utf-8"))
            .append("&lat=")
            .append(GeoMath.calc.formatCoord(gp.latitude))
            .append("&lon=")
            .append(GeoMath.calc.formatCoord(gp.longitude))

        return sb.toString()
    }

    /**
     * Build the control parameters for these overlays.
     */
    fun buildLayersParam(ctx: Context, vararg layerIds: String): String {
        // The first id gets "?" and later ones "&", so ids "a" and "b" give base?ld=a&ld=b; with
        // no ids the bare base URL is returned.
        val sb = StringBuilder(obtainServerConfig(ctx).buildUrl(5))
        layerIds.forEachIndexed { index, s ->
            sb.append(
                if (index == 0) {
                    "?"
                } else {
                    "&"
                }
            ).append("ld=").append(s)
        }
        return sb.toString()
    }

    fun buildLatLonUrl(ctx: Context, lat: Double, lon: Double): String {
        return appendLatLonQuery(
            ctx,
            GeoMath.calc.formatCoord(lat),
            GeoMath.calc.formatCoord(lon)
        )
    }

    /**
     * Takes coordinates already formatted as strings and appends them verbatim after the base URL.
     */
    private fun appendLatLonQuery(ctx: Context, lat: String, lon: String): String {
        val sb = StringBuilder(obtainServerConfig(ctx).buildUrl(0))
        sb.append("?lat=$lat&lon=$lon")
        return sb.toString()
    }

    fun getPrimaryUrl(ctx: Context): String {
        return obtainServerConfig(ctx).buildUrl(10)
    }

    fun getSecondaryUrl(ctx: Context): String {
        return obtainServerConfig(ctx).buildUrl(11)
    }

    fun isOnline(ctx: Context): Boolean {
        return NetworkUtils.isOnline(ctx)
    }

    /**
     * A simple wrapper for server replies.
     */
    private class ServerReply(val body: String? = null, val error: String? = null)

    /**
     * @return true, if the server state equals okay else false is returned.
     */
    @Throws(JSONException::class)
    fun isSuccessful(jo: JSONObject?): Boolean {
        /**
         * Returns false for null or a reply without "result", and true for an empty result array.
         * Only the first element is checked for errorMessage; getJSONArray throws JSONException
         * when "result" is not an array.
         */
        if (jo == null || !jo.has("result")) {
            return false
        }

        val dataResult = jo.getJSONArray("result")
        if (dataResult.length() == 0) {
            return true
        }

        val jsonV = dataResult.getJSONObject(0)
        return if (jsonV != null && jsonV.has("errorMessage")) {
            false
        } else {
            true
        }
    }

    /**
     * Set once by obtainServerConfig and never cleared, so server type changes after the first
     * call have no effect on built URLs.
     */
    private var urlBuilder: AtlUrlBuilder? = null
    /**
     * Created on first access by getHttpClient, which reportUsage uses.
     */
    private val httpClientLazy: AppFiles by lazy { AppFiles() }
    private val pathEncoderLazy: PolylineCodec by lazy { PolylineCodec() }

    fun requestUrlAsync(
        ctx: Context, url: String,
        onResultListener: JsonConsumer,
        onErrorListener: SignInListener
    ) {
        // The outer coroutine runs on Main, so every listener callback below is invoked on the
        // main thread.
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            val result: ServerReply? = withContext(Dispatchers.IO) {
                // do in background
                openAndRead(ctx, url)
            }

            // A null reply comes only from the certificate or keystore exceptions in openAndRead;
            // IOExceptions arrive as a reply with an error message instead.
            if (result == null) {
                onErrorListener.onError(
                    SignInListener.SignInError.OTHER,
                    ctx.getString(StringRes.connection_error)
                )
            } else {
                val resultBody: String? = result.body
                // A body that is not a JSON object throws JSONException and is reported through
                // onErrorListener; a top-level errorMessage field counts as failure even if other
                // data is present.
                if (resultBody != null) {
                    try {
                        val json = JSONObject(resultBody)
                        // check for error
                        if (json.has("errorMessage")) {
                            onErrorListener.onError(
                                SignInListener.SignInError.OTHER,
                                json.getString("errorMessage")
                            )
                        }
                        else {
                            onResultListener.applyJson(json)
                        }
                    } catch (jex: JSONException) {
                        onErrorListener.onError(SignInListener.SignInError.OTHER, jex.getErrorMessage(ctx))
                    }
                } else if (result.error != null) {
                    onErrorListener.onError(SignInListener.SignInError.OTHER, result.error)
                }
            }
        }
    }

    /**
     * Request the fill altitude points as json object string.
     */
    fun fetchAltitudeJson(ctx: Context, points: List<GeoPoint2>): String? {
        // Any exception, including JSONException from building the body, is logged and turned into
        // null, so callers cannot tell a network failure from bad input.
        return try {
            val url = obtainServerConfig(ctx).buildUrl(1)

            postRequest(ctx, url, buildLatLonParam(points))
        } catch (e: Exception) {
            Logger.logException(e)
            null
        }
    }

    fun fetchInterpolatedPath(ctx: Context, route: List<GeoPoint2>, tolerance: Double): String? {
        return try {
            // The route is sent as an encoded polyline, URL-encoded again for the form body;
            // tolerance is appended via Double.toString, so 0.5 becomes tolerance=0.5.
            val encodedPolyLine = getPathEncoder().encodePolyline(route)
            val dataStr = "gpoly=" + URLEncoder.encode(encodedPolyLine, "UTF-8") + "&tolerance=" + tolerance
            // the system property "mapapp.webapi.url" points the web API at another server (a stand-in)
            postRequest(ctx, (System.getProperty("mapapp.webapi.url") ?: "https://203.0.113.10:8443/geo_web/") + "json/InterpolatePath", dataStr)
        } catch (e: Exception) {
            Logger.logException(e)
            null
        }
    }

    /**
     * Synchronous POST that writes the body as UTF-8 and returns the response text for status 200
     * only; any other status, such as 201 or 404, and any exception (logged) give null.
     */
    fun postRequest(ctx: Context, url: String, request: String): String? {
        var urlConnection: HttpURLConnection? = null
        try {
            urlConnection = openConnection2(ctx, url)
            urlConnection.requestMethod = "POST"
            urlConnection.doInput = true
            urlConnection.doOutput = true

            val os = urlConnection.outputStream
            val bw = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
            // Closing the writer also closes the connection's output stream, which must happen
            // before responseCode is read and the reply is taken.
            bw.use {
                it.write(request)
                it.flush()
            }

            // check server response
            val statusCode = urlConnection.responseCode
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return null
            }

            val reader = BufferedReader(InputStreamReader(urlConnection.inputStream))
            return reader.use {
                return it.readText()
            }
        } catch (e: Exception) {
            Logger.logException(e)
        } finally { // always disconnect
            urlConnection?.disconnect()
        }

        return null
    }

    /**
     * Separates connection failures, which become a reply carrying the localized connection error
     * text without logging, from TLS setup failures, which are logged and give null.
     */
    private fun openAndRead(ctx: Context, url: String): ServerReply? {
        var urlConnection: HttpURLConnection? = null
        try {
            urlConnection = openConnection2(ctx, url)

            val reader = BufferedReader(InputStreamReader(urlConnection.inputStream))
            return reader.use {
                ServerReply(it.readText(), null)
            }
        } catch (e: IOException) {
            return ServerReply(null, ctx.getString(StringRes.connection_error))
        } catch (e: CertificateException) {
            Logger.logException(e)
        } catch (e: NoSuchAlgorithmException) {
            Logger.logException(e)
        } catch (e: KeyStoreException) {
            Logger.logException(e)
        } catch (e: KeyManagementException) {
            Logger.logException(e)
        } finally { // always disconnect
            urlConnection?.disconnect()
        }

        return null
    }

    /**
     * Lazily creates one AtlUrlBuilder per process from the server type resource. The fast path
     * reads the field without the lock, and the locked block does not re-check it, so concurrent
     * first calls can each create a builder and the last write wins.
     */
    private fun obtainServerConfig(ctx: Context): AtlUrlBuilder {
        urlBuilder?.let {
            return it
        } ?: synchronized(this) {
            val urlBuilder = AtlUrlBuilder(ctx.resources.getInteger(IntResIds.serverType))
            MapWebApi.urlBuilder = urlBuilder
            return urlBuilder
        }
    }

    /**
     * Build an SSLContext that trusts the bundled certificate.
     */
    private fun buildSslContext(ctx: Context): SSLContext {
        // Parses one X.509 certificate from the raw resource and makes it the only trust anchor.
        // Connections using this context accept only server chains that lead to that certificate,
        // not the system CAs.
        val cf = CertificateFactory.getInstance("X.509")
        val rawRes = ctx.resources.openRawResource(RawResIds.trustCertificate)
        val ca = rawRes.use {
            cf.generateCertificate(it) as X509Certificate
        }

        // Create a KeyStore containing our trusted CAs
        val keyStoreType = KeyStore.getDefaultType()
        val keyStore = KeyStore.getInstance(keyStoreType)
        // load(null, null) initializes an empty keystore; setCertificateEntry throws
        // KeyStoreException on an uninitialized one.
        keyStore.load(null, null)
        keyStore.setCertificateEntry("ca", ca)

        // Create a TrustManager that trusts the CAs in our KeyStore
        val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
        val tmf = TrustManagerFactory.getInstance(tmfAlgorithm)
        tmf.init(keyStore)

        // Create an SSLContext that uses our TrustManager
        val res = SSLContext.getInstance("TLS")
        // Null key managers mean no client certificate is offered; a null SecureRandom lets the
        // provider choose its default.
        res.init(null, tmf.trustManagers, null)

        return res
    }

    /**
     * Built on the first pinned connection and reused afterwards; it is not guarded by a lock, so
     * concurrent first calls may each build one.
     */
    private var sslContext: SSLContext? = null

    @Throws(
        IOException::class,
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class
    )
    private fun openTrustedConnection(ctx: Context, url: String): HttpURLConnection {
        val sslContext = sslContext ?: buildSslContext(ctx).also { sslContext = it }

        // The URL must be https, since an http URL returns a plain HttpURLConnection and the cast
        // throws ClassCastException.
        val urlConnection = URL(url).openConnection() as HttpsURLConnection
        // Only the socket factory is replaced, so hostname verification stays at the connection's
        // default.
        urlConnection.sslSocketFactory = sslContext.socketFactory
        return urlConnection
    }

    @Throws(
        IOException::class,
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class
    )
    /**
     * Reads the server type resource on every call rather than using the cached url builder. The
     * connection is returned unconnected, so callers can still set the method and output flags
     * before use.
     */
    private fun openConnection2(ctx: Context, url: String): HttpURLConnection {
        // server type 3 and "tc2" hosts use the default trust store
        return if (ctx.resources.getInteger(IntResIds.serverType) != 3
            && !url.startsWith("https://tc2")
        ) {
            openTrustedConnection(ctx, url)
        } else {
            URL(url).openConnection() as HttpURLConnection
        }
    }

    private fun getHttpClient(): AppFiles {
        return httpClientLazy
    }

    private fun getPathEncoder(): PolylineCodec {
        return pathEncoderLazy
    }
}
