/*
 * Resolves a product license for an organization key, trying a cached set of signed tokens under
 * the user's home directory first and the licensing server second. Each token, cached or fresh,
 * must pass the bundled RSA public key and match the caller's apiKey claim before it becomes a
 * TouchlabLicense; failing tokens are reported and dropped. A license counts only if it is for the
 * product and expires after a fixed cutoff. Server replies are stored raw, so later runs re-verify
 * the same tokens from disk.
 */
package co.touchlab.faktory.access

import com.google.gson.Gson
import io.jsonwebtoken.Jwts
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.util.Base64
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object LicenseManager {
    /**
     * Evaluated once, when the object is first initialized: that moment plus 900000 ms, in epoch
     * milliseconds. It does not move forward in a long-lived process, so activeLicenses always
     * compares against the same cutoff.
     */
    private val fifteenMinutes: Long = System.currentTimeMillis() + Duration.ofMinutes(15L).toMillis()

    /**
     * Any non-null property value is turned into a string; a missing key throws LicenseException
     * instead of returning null.
     */
    fun orgLicenseKeyFromProperties(properties: Map<String, Any>): String = properties[KEY_PROPERTY_NAME]?.toString()
            ?: throw LicenseException("$KEY_PROPERTY_NAME required in gradle properties")

    /**
     * Only a missing active license goes through onError; a LicenseException from the server call,
     * or a network error, propagates unchanged.
     */
    fun findProductLicense(orgApiKey: String, product: String, onError: () -> LicenseException = {
        LicenseException("Cound not find product license for $product")
    }): TouchlabLicense
            = findActiveProductLicense(product, orgApiKey) ?: throw onError()

    private fun findActiveProductLicense(product: String, apiKey: String): TouchlabLicense? {
        //Look for local one
        val localResponse = readLicenseSet(apiKey)?.licenses?.map {
            // Cached tokens are re-verified on every read, so an altered or wrongly signed entry
            // becomes null and is filtered out.
            parseValidLicense(apiKey, it)
        }?.filterNotNull()?.onEach {
            BugsnagGlobal.log("Cached license ${it.product} expiration ${it.expiration}")
        }
        //Check if it's active
        var activeLicense = localResponse?.activeLicenses(product)

        //If not active, check server
        if (activeLicense == null) {
            // Reached only when there is no cache file or it has no valid unexpired license for
            // this product; the server reply replaces the cache even if it has none either.
            activeLicense = callAndCacheServerResponse(apiKey).onEach {
                BugsnagGlobal.log("Server license ${it.product} expiration ${it.expiration}")
            }.activeLicenses(product)
        }
        return activeLicense
    }

    /**
     * Expiry is checked before product, so a license expiring one millisecond after the cutoff
     * qualifies while one expiring exactly at it does not; with several matches, the first in list
     * order wins.
     */
    private fun List<TouchlabLicense>.activeLicenses(product: String): TouchlabLicense? =
            filter { it.expiration > fifteenMinutes }
            .firstOrNull {
                it.product == product
            }

    /**
     * Returns only the tokens that verify, but writes the whole server response, rejected tokens
     * included, to the cache.
     */
    private fun callAndCacheServerResponse(apiKey: String): List<TouchlabLicense> {
        val serverResponse = callServer(apiKey)
        val licenses = serverResponse.licenses.map {
            parseValidLicense(apiKey, it)
        }.filterNotNull()

        storeLicenseSet(apiKey, serverResponse)
        return licenses
    }

    private fun callServer(apiKey: String): LicensesResponse {
        BugsnagGlobal.log("Calling server")

        val okHttpClient = OkHttpClient.Builder()
                .callTimeout(Duration.ofSeconds(60))
                .connectTimeout(Duration.ofSeconds(30))
                .writeTimeout(Duration.ofSeconds(60))
                .readTimeout(Duration.ofSeconds(30))
                .build()
        val JSON = "application/json; charset=utf-8".toMediaType()
        val gson = Gson()
        // Gson turns LicenseRequest into a JSON object with a single apiKey field carrying the org
        // key.
        val json = gson.toJson(LicenseRequest(apiKey))


        val body = json.toRequestBody(JSON)
        val request = Request.Builder().url("$FAKTORY_SERVER/lic/org").post(body).header("Accept", "application/json").build()
        val response = okHttpClient.newCall(request).execute()
        val responseBody = response.body?.string()
        // Only 200 yields a result; 403 and 404 map to fixed messages, and any other status puts
        // the code and raw body in the message.
        when (response.code) {
            200 -> {
                return gson.fromJson(responseBody, LicensesResponse::class.java)
            }
            403 -> throw LicenseException("The Touchlab key provided is not active")
            404 -> throw LicenseException("The Touchlab key provided was not found")
            else -> throw LicenseException("Error calling server code ${response.code}\n${responseBody}")
        }
    }

    /**
     * Parsing requires the signature from publicKey, the expected issuer and an apiKey claim equal
     * to the caller's key; any failure is reported through BugsnagGlobal and yields null rather
     * than throwing.
     */
    private fun parseValidLicense(apiKey: String, jwt: String): TouchlabLicense? {
        val jws = try {
            Jwts.parserBuilder()
                    .require("apiKey", apiKey)
                    .requireIssuer("admin@licensing.example")
                    .setSigningKey(publicKey())
                    .build()
                    .parseClaimsJws(jwt)
        } catch (e: Exception) {
            BugsnagGlobal.report(e)
            return null
        }

        val claims = jws.body
        // The exp claim is in seconds and is scaled to milliseconds, so exp 1000 becomes 1000000;
        // every claim is also kept as a string in the map, with null values stored as empty
        // strings.
        return TouchlabLicense(
                claims["apiKey"] as String,
                claims["licenseKey"] as String,
                claims["product"] as String,
                claims["exp"] as Int * 1000L,
                claims.entries.associate { it.key to (it.value?.toString() ?: "") })
    }

    /**
     * Rereads and decodes the bundled key on every call, so each token parse loads the resource
     * again.
     */
    private fun publicKey(): PublicKey {
        val pem = loadPem()
        val keyFactory: KeyFactory = KeyFactory.getInstance("RSA")
        val keySpec = X509EncodedKeySpec(Base64.getDecoder().decode(pem))
        return keyFactory.generatePublic(keySpec)
    }

    private fun loadPem(): String {
        // The dev key pairs with the local server chosen by the same isDev flag.
        val keyPath = if(isDev) "/faktory-dev-public-key.pem" else "/faktory-prod-public-key.pem"
        val inputStream = LicenseManager::class.java.getResourceAsStream(keyPath)
        // If the resource is absent, the !! throws NullPointerException here.
        val bufferedReader = BufferedReader(InputStreamReader(inputStream!!))
        val keyText = bufferedReader.readText()
        bufferedReader.close()
        // Removing the PEM header, footer and line breaks leaves the bare Base64 body that
        // X509EncodedKeySpec needs once decoded.
        return keyText.replace("-----BEGIN PUBLIC KEY-----", "").replace(System.lineSeparator(), "").replace("-----END PUBLIC KEY-----", "")
    }

    /**
     * Returns null when this key has no cache file; otherwise the file holds LicensesResponse JSON
     * as written by storeLicenseSet.
     */
    private fun readLicenseSet(apiKey: String): LicensesResponse? {
        val licenseKeyFile = createLicenseKeyfile(apiKey)
        return if(licenseKeyFile.exists()){
            val text = licenseKeyFile.readText()
            Gson().fromJson(text, LicensesResponse::class.java)
        }else{
            null
        }
    }

    private fun storeLicenseSet(apiKey: String, licensesResponse: LicensesResponse){
        val licenseInfoDir = createLicenseInfoDir()
        val gson = Gson()

        val licenseKeyFileTemp = File(licenseInfoDir, "org-${apiKey}.tmp")

        if(licenseKeyFileTemp.exists()){
            licenseKeyFileTemp.delete()
        }

        // Writing the full JSON to a temp file first means the final name never holds a
        // half-written file; the old file is deleted before the rename, so a reader in that gap
        // finds no cache and goes to the server.
        licenseKeyFileTemp.writeText(gson.toJson(licensesResponse))
        val licenseKeyFile = createLicenseKeyfile(apiKey, licenseInfoDir)

        if(licenseKeyFile.exists()){
            licenseKeyFile.delete()
        }

        licenseKeyFileTemp.renameTo(licenseKeyFile)
    }

    /**
     * Each org key gets its own cache file named org- followed by the key, inside the license
     * directory.
     */
    private fun createLicenseKeyfile(apiKey: String, licenseInfoDir: File = createLicenseInfoDir()) =
            File(licenseInfoDir, "org-${apiKey}")


    /**
     * Resolves to .touchlab/license under user.home and creates it, with any parents, when absent.
     */
    private fun createLicenseInfoDir(): File {
        val homeDir = File(System.getProperty("user.home"))
        val faktoryDir = File(homeDir, ".touchlab")
        val licenseDir = File(faktoryDir, "license")
        licenseDir.mkdirs()
        return licenseDir
    }
}
