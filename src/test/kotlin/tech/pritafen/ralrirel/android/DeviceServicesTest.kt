/*
 * Checks the device services a running mini-app reaches through the JavaScript bridge: clipboard,
 * sharing, deeplinks, browser, keyboard and status bar, vibration, settings, connectivity,
 * notifications, biometrics and geolocation. runDemo opens demo in the player before each test.
 * Each call goes through page, which numbers promise ids p1, p2, … with the counter n so that
 * answer picks the reply to exactly that call. Calls that need a user step use the second page
 * overload, which posts, idles, runs the step (userGrants or a biometric shadow action), idles
 * again and reads the WebView's last evaluated script. Robolectric shadows of system services are
 * changed between calls to steer each branch.
 */
package tech.pritafen.ralrirel.android

import android.Manifest.permission.ACCESS_COARSE_LOCATION as COARSE
import android.Manifest.permission.ACCESS_FINE_LOCATION as FINE
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.hardware.biometrics.BiometricManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.VibratorManager
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.view.WindowCompat
import app.bridge.JsBridge
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import tech.pritafen.ralrirel.android.publicModels.RunInput
import tech.pritafen.ralrirel.android.service.model.BiometricPromptInfo
import tech.pritafen.ralrirel.android.service.open.OpenBiometricAuthenticateInput
import tech.pritafen.ralrirel.android.views.RalrirelAppLoaderActivity

@Implements(WebView::class)
class ScriptsWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

@RunWith(RobolectricTestRunner::class)
class DeviceServicesTest : RalrirelTestBase() {
    lateinit var machine: RalrirelMachine
    lateinit var player: RalrirelAppLoaderActivity
    /**
     * Number of the last promise id used; both page overloads increment it before posting, and
     * answer matches on its current value.
     */
    private var n = 0
    /**
     * Prompt args with title, subtitle and cancel button; biometricsWithoutSensorOrPromptInfo
     * shows that leaving out the subtitle is rejected.
     */
    private val prompt = """{"android":{"promptInfo":{"title":"Pay","subtitle":"1 EUR","cancelButton":"No"}}}"""
    /**
     * Read on every use, because the player and its fragment only exist after runDemo.
     */
    private val webView get() = loaderFragment(player).webView!!

    @Before
    fun runDemo() {
        machine = configuredMachine()
        player = runInPlayer(machine, RunInput(app, slug = "demo"))
    }

    /** "resolve <args>" or "reject <args>" of the last call, ' for ". */
    private fun answer(js: String?): String {
        // Takes the first line that calls connector., so other lines before the reply do no harm;
        // first throws if no such line exists.
        val line = js.orEmpty().lines().first { "connector." in it }
        // The verb is the text between connector. and Promise, e.g. resolvePromise gives resolve.
        // The args are whatever follows the p<n> id with the closing }); cut off, so
        // ..."promiseId":"p3","args":true}); becomes resolve true.
        return (line.substringAfter("connector.").substringBefore("Promise") + " " +
            line.substringAfter("\"promiseId\":\"p$n\",\"args\":").trim().removeSuffix("});")).replace('"', '\'')
    }

    /**
     * Posts under the next promise id through the base class's postMessage and turns the returned
     * script into the resolve/reject text.
     */
    private fun page(method: String, args: String = "{}") = answer(postMessage(loaderFragment(player), method, args, "p${++n}"))

    /**
     * Posts straight to the RalrirelAndroidBridge interface rather than through postMessage, so
     * that the user step can run before the answer is read.
     */
    private fun page(method: String, args: String, user: () -> Unit): String {
        (shadowOf(webView).getJavascriptInterface("RalrirelAndroidBridge") as JsBridge)
            .postMessage("""{"methodName":"$method","promiseId":"p${++n}","args":$args}""")
        // Lets the host start the permission dialog or biometric prompt that user() then acts on.
        idle()
        user()
        // Lets the answer reach the WebView before lastEvaluatedJavascript is read.
        idle()
        return answer(shadowOf(webView).lastEvaluatedJavascript)
    }

    /** The user is [asked] for permissions in the system's dialog and grants [granted]. */
    private fun userGrants(asked: String, vararg granted: String) {
        // The permission dialog is the next activity the player started for a result; the
        // requested names sit under the platform's REQUEST_PERMISSIONS_NAMES extra.
        val request = shadowOf(player).nextStartedActivityForResult.intent
        val names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        val permissions = request.getStringArrayExtra(names)!!
        // Requested names are compared joined by ", ", e.g. fine then coarse location when no
        // precision is given.
        assertEquals(asked, permissions.joinToString())
        // Grants at the application first so later checks see them, then replies with one result
        // per requested name in request order: 0 for each granted name, -1 for the rest.
        shadowOf(app).grantPermissions(*granted)
        shadowOf(player).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(names, permissions).putExtra(
            "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", permissions.map { if (it in granted) 0 else -1 }.toIntArray()))
    }

    /**
     * Next activity started from the application context, or null if none; each call consumes one.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    @Test
    fun clipboardRoundTripsThroughTheSystemClipboard() {
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // An empty clipboard resolves with an empty string rather than rejecting.
        assertEquals("resolve ''", page("clipboardGetText"))
        page("clipboardSetText", """{"text":"from page"}""")
        assertEquals("from page", clipboard.primaryClip!!.getItemAt(0).text)
        // A clip set from the host side is what the next clipboardGetText returns.
        clipboard.setPrimaryClip(ClipData.newPlainText("x", "from host"))
        assertEquals("resolve 'from host'", page("clipboardGetText"))
    }

    @Test
    fun shareStartsAChooserOfPlainTextSends() {
        page("shareText", """{"text":"hi"}""")
        val chooser = started()
        // The chooser wraps the actual SEND intent under EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "hi"),
            listOf(send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test
    fun deeplinksOpenAndAnswerWhetherAnAppHandlesThem() {
        val link = Uri.parse("other://pay?id=1")
        page("openDeeplink", """{"url":"$link"}""")
        assertEquals(listOf(Intent.ACTION_VIEW, link), started().run { listOf(action, data) })
        // canOpenDeeplink answers false until the package manager resolves a VIEW intent for
        // exactly this URI.
        assertEquals("resolve false", page("canOpenDeeplink", """{"url":"$link"}"""))
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, link),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other"; name = "other.Pay" } })
        assertEquals("resolve true", page("canOpenDeeplink", """{"url":"$link"}"""))
    }

    @Test
    fun browserOpensTheUrlOutsideOrInACustomTab() {
        // Both modes start a VIEW intent for the URL; only the in-app mode carries the custom tabs
        // session extra, so the expected text ends with the loop's own flag.
        for (inApp in listOf(false, true)) {
            page("openBrowser", """{"url":"https://x.test/","inApp":$inApp}""")
            val tab = started().run { "$action $dataString ${hasExtra("android.support.customtabs.extra.SESSION")}" }
            assertEquals("${Intent.ACTION_VIEW} https://x.test/ $inApp", tab)
        }
    }

    @Test
    fun browserRequiresAnHttpsUrl() {
        // A missing URL and a plain http URL are both rejected, and no activity is started.
        assertEquals("reject 'required.url'", page("openBrowser", "{}"))
        assertEquals("reject 'required.https'", page("openBrowser", """{"url":"http://x.test/"}"""))
        assertNull(started())
    }

    @Test
    @Config(shadows = [ScriptsWebView::class])
    fun keyboardFocusAndStatusBar() {
        val keyboard = app.getSystemService(InputMethodManager::class.java)
        shadowOf(player).setCurrentFocus(webView) // Robolectric's WebView has no size to take focus
        // The keyboard is shown first so that keyboardDismiss has something to hide.
        keyboard.showSoftInput(webView, 0)
        page("keyboardDismiss")
        assertFalse(shadowOf(keyboard).isSoftInputVisible)

        page("uiFocusElement", """{"querySelector":"#name"}""")
        // The focus script is searched among all recorded scripts, because later calls evaluate
        // their own scripts.
        assertTrue(Shadow.extract<ScriptsWebView>(webView).scripts.any { "document.querySelector(\"#name\")?.focus();" in it })

        // Black text maps to a light status-bar appearance, and white text turns it back off.
        val bar = WindowCompat.getInsetsController(player.window, player.window.decorView)
        page("setStatusBarTextBlack")
        assertTrue(bar.isAppearanceLightStatusBars)
        page("setStatusBarTextWhite")
        assertFalse(bar.isAppearanceLightStatusBars)
    }

    @Test
    fun hapticFeedbackVibratesOnceForOneSecond() {
        // One call must leave the default vibrator running for 1000 ms.
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)
        page("hapticFeedbackVibration")
        assertTrue(vibrator.isVibrating)
        assertEquals(1000L, vibrator.milliseconds)
    }

    @Test
    fun systemOpensAppSettingsAndAnswersOnline() {
        page("systemOpenAppSettings")
        // The settings intent targets this app's own package URI.
        assertEquals("${Settings.ACTION_APPLICATION_DETAILS_SETTINGS} package:tech.pritafen.ralrirel.ralrirel_android",
            started().run { "$action $dataString" })
        assertEquals("resolve true", page("isOnline"))
        // With no active network info, the same call answers false.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals("resolve false", page("isOnline"))
    }

    @Test
    fun notificationsAnswerAndAskThePermission() {
        // Granted and enabled are reported separately: before any request, the permission is
        // missing while notifications are on.
        assertEquals("resolve {'granted':false,'enabled':true}", page("notificationCheckPermission"))
        // Granting POST_NOTIFICATIONS in the dialog resolves with granted true.
        assertEquals("resolve {'granted':true,'enabled':true}",
            page("notificationRequestPermission", "{}") { userGrants(POST_NOTIFICATIONS, POST_NOTIFICATIONS) })
        // Disabling notifications at the NotificationManager flips only enabled, while granted
        // stays true.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals("resolve {'granted':true,'enabled':false}", page("notificationCheckPermission"))
    }

    @Test
    fun biometricsAnswerStatusAndAuthentication() {
        assertEquals("resolve {'status':'AVAILABLE'}", page("biometricsCheckStatus"))
        // The prompt shows the page's title. An error with code 7 and text Locked comes back as a
        // resolved FAILURE carrying that text, not as a rejection.
        assertEquals("resolve {'result':'FAILURE','detail':'Locked'}", page("biometricsAuthenticate", prompt) {
            assertEquals("Pay", ShadowBiometricPrompt.getCurrentPrompt()!!.title)
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Locked")
        })
        // Host code exposes host.pay on the bridge and calls the biometric service from the
        // openFactory it receives. Reached through dynamicMethod, a successful prompt resolves
        // with SUCCESS and a null detail.
        machine.bridge.exposeMethod("host", "pay") {
            it.openFactory.biometricService.authenticate(OpenBiometricAuthenticateInput(BiometricPromptInfo("Pay", "s", "No")))
        }
        assertEquals("resolve {'result':'SUCCESS','detail':null}", page("dynamicMethod",
            """{"namespace":"host","methodName":"pay"}""") { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() })
    }

    @Test
    fun biometricsWithoutSensorOrPromptInfo() {
        val biometrics = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        // Prompt info without a subtitle is rejected as missing prompt input.
        assertEquals("reject 'BiometricsServiceError.promptInputRequired'",
            page("biometricsAuthenticate", """{"android":{"promptInfo":{"title":"Pay","cancelButton":"No"}}}"""))
        // With no usable sensor, status is NOT_SUPPORTED, and authenticate resolves FAILURE with
        // that status as detail.
        biometrics.setCanAuthenticate(false)
        assertEquals("resolve {'status':'NOT_SUPPORTED'}", page("biometricsCheckStatus"))
        assertEquals("resolve {'result':'FAILURE','detail':'NOT_SUPPORTED'}", page("biometricsAuthenticate", prompt))
        biometrics.setCanAuthenticate(true)
        // Once canAuthenticate is back on, an authenticator type of BIOMETRIC_WEAK yields
        // UNAVAILABLE.
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_WEAK)
        assertEquals("resolve {'status':'UNAVAILABLE'}", page("biometricsCheckStatus"))
    }

    @Test
    fun geolocationAsksThePermissionThenAnswersTheDevicesLocation() {
        val approximate = "resolve {'status':'GRANTED','data':{'precision':'approximate'}}"
        // Approximate precision asks only for coarse location; once it is granted, request and
        // check both answer GRANTED with approximate precision.
        assertEquals(approximate, page("geolocationRequestPermission", """{"precision":"approximate"}""") { userGrants(COARSE, COARSE) })
        assertEquals(approximate, page("geolocationCheckPermission", """{"precision":"approximate"}"""))
        // The permission alone is not enough: with no known location, the call rejects.
        assertEquals("reject 'Ralrirel.GeolocationService.cannot.get.location'", page("geolocationGetCurrentLocation"))
        // After a GPS fix is simulated, the coordinates come back unchanged.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.52; longitude = 13.405 })
        assertEquals("resolve {'latitude':52.52,'longitude':13.405}", page("geolocationGetCurrentLocation"))
    }

    @Test
    fun geolocationStatusRules() {
        fun check() = page("geolocationCheckPermission")
        // With nothing granted, getting the location rejects for the missing permission.
        assertEquals("reject 'Ralrirel.PermissionError.permissionNotGranted'", page("geolocationGetCurrentLocation"))
        // Without a grant, status is BLOCKED, or DENIED once the system would show a rationale for
        // fine location.
        assertEquals("resolve {'status':'BLOCKED','data':null}", check())
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(FINE, true)
        assertEquals("resolve {'status':'DENIED','data':null}", check())
        val limited = "resolve {'status':'LIMITED','data':{'precision':'approximate'}}"
        // A request without precision asks for fine then coarse; granting only coarse gives
        // LIMITED with approximate precision.
        assertEquals(limited, page("geolocationRequestPermission", "{}") { userGrants("$FINE, $COARSE", COARSE) })
        assertEquals(limited, check())
        // Holding fine location as well gives GRANTED with precise precision.
        shadowOf(app).grantPermissions(FINE)
        assertEquals("resolve {'status':'GRANTED','data':{'precision':'precise'}}", check())
        // With location turned off, check and request both answer UNAVAILABLE even though the
        // permissions are held.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        val off = "resolve {'status':'UNAVAILABLE','data':null}"
        assertEquals(off, check())
        assertEquals(off, page("geolocationRequestPermission", "{}"))
    }
}
