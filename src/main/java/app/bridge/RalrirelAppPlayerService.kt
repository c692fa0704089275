/*
 * Turns a run request into a RalrirelAppPlayerInput by building an open intent, then loading
 * either a shared workspace or a published app and assembling its launch URL and context.
 * loadRunInput picks the intent and hands it to loadWorkspaceInput or loadPublishedInput, and each
 * step logs its failure and rethrows it with a generic message. The service shares mutable state
 * through superApp.superAppContext. A workspace load can set the environment key and enable the
 * multi-workspace context, and later published loads read these to choose the open type and ALB
 * cookie. Published loads may pick a weighted split-test version through pickSplitVersion.
 */
package app.bridge

import android.net.Uri
import android.util.Base64
import android.util.Log
import crypto.SeedProvider
import crypto.SplitRandomizer
import app.ralrirel.RalrirelSuperApp
import app.ralrirel.FetchEnvironmentConfig
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tech.pritafen.ralrirel.android.models.RalrirelAppContext
import tech.pritafen.ralrirel.android.models.RalrirelAppOpenType
import tech.pritafen.ralrirel.android.models.RalrirelAppPlayerInput
import tech.pritafen.ralrirel.android.models.InternalRunInput
import tech.pritafen.ralrirel.android.models.MultiWorkspaceContext
import tech.pritafen.ralrirel.android.models.OpenRalrirelAppIntent
import tech.pritafen.ralrirel.android.service.model.AppGroupModel
import tech.pritafen.ralrirel.android.service.model.RalrirelAppOnConfigure
import tech.pritafen.ralrirel.android.service.model.RalrirelAppWorkspaceResponseDTO
import tech.pritafen.ralrirel.android.service.model.SplitVersion
import tech.pritafen.ralrirel.android.utils.JsonUtils
import util.DeeplinkParser
import util.InitParamsConverter
import util.QueryParam

class RalrirelAppPlayerService(val superApp: RalrirelSuperApp) {
    private val deeplinkParser = DeeplinkParser()
    /**
     * Used by loadWorkspaceInput to fetch shared workspace data.
     */
    internal val configClient = AppApiService(superApp)

    companion object {
        private const val TAG = "RalrirelAppPlayerService"
    }

    /**
     * Builds the intent from the input and dispatches on its type. Every exception inside,
     * including the specific messages from the loaders, is logged and replaced by
     * invalid.mini-app.url.
     */
    suspend fun loadRunInput(input: InternalRunInput): RalrirelAppPlayerInput {
        return try {
            var intent: OpenRalrirelAppIntent? = null

            // Later checks overwrite earlier ones, so a deeplink wins over workspaceId, which wins
            // over slug. For example, input with both slug and deeplink opens whatever the
            // deeplink parser returns.
            if (input.slug != null) {
                intent = OpenRalrirelAppIntent(
                    type = RalrirelAppOpenType.RUN,
                    action = input.slug
                )
            }

            if (input.workspaceId != null) {
                intent = OpenRalrirelAppIntent(
                    type = RalrirelAppOpenType.WORKSPACE,
                    action = "share",
                    context = input.workspaceId
                )
            }

            if (input.deeplink != null) {
                intent = deeplinkParser.parse(input.deeplink)
            }

            // Reached when no source produced an intent.
            if (intent == null) {
                throw Exception("invalid.mini-app.url")
            }

            // Set after all three sources are checked, so it lands on whichever intent was chosen.
            intent.initParams = input.initParams

            // Types other than WORKSPACE and RUN are rejected, and this message is also replaced
            // by the catch below.
            when (intent.type) {
                RalrirelAppOpenType.WORKSPACE -> loadWorkspaceInput(intent)
                RalrirelAppOpenType.RUN -> loadPublishedInput(intent)
                else -> throw Exception("error.to.create.mini.app.input")
            }
        } catch (exception: Exception) {
            Log.e(TAG, "loadRalrirelAppInput.error", exception)
            throw Exception("invalid.mini-app.url")
        }
    }

    /**
     * Fetches the shared workspace by the intent's context, which must be a String or the cast
     * throws, and builds a player input from the workspace state.
     */
    suspend fun loadWorkspaceInput(intent: OpenRalrirelAppIntent): RalrirelAppPlayerInput {
        return try {
            val workspaceId = intent.context as String
            // The response data is turned into a string and parsed again with Gson into the
            // workspace DTO.
            val workspace = JsonUtils.baseGson.fromJson(
                configClient.fetchShareApi(workspaceId).data.toString(),
                RalrirelAppWorkspaceResponseDTO::class.java
            )
            // The cid extra arrives URL-encoded and Base64-encoded. It is URL-decoded,
            // Base64-decoded and read as UTF-8, and a missing or empty value gives a null cookie.
            val encodedCid = workspace.state.extras?.cid ?: ""
            val cid = if (encodedCid.isNotEmpty()) {
                String(
                    Base64.decode(
                        URLDecoder.decode(encodedCid, "UTF-8"),
                        Base64.DEFAULT
                    ),
                    StandardCharsets.UTF_8
                )
            } else {
                null
            }
            val devEnvKey = workspace.state.devEnvKey
            // Only a workspace with both a dev environment key and a focused app changes the
            // shared context. This runs before the query params are built, so the envKey below
            // picks up devEnvKey, and it enables the multi-workspace flag that loadPublishedInput
            // reads later. A null superAppContext stays null.
            if (devEnvKey != null && workspace.state.focusedRalrirelApp != null) {
                superApp.superAppContext = superApp.superAppContext?.copy(
                    environmentKey = devEnvKey,
                    multiWorkspaceContext = MultiWorkspaceContext(
                        enabled = true,
                        albCookie = cid
                    )
                )
            }
            // hl is the forced language if one is set, otherwise the device's default locale tag.
            val queryParams = mutableListOf(
                QueryParam("api_level", "17"),
                QueryParam("hl", superApp.superAppContext?.forceLanguage ?: Locale.getDefault().toLanguageTag()),
            )
            superApp.superAppContext?.environmentKey?.let {
                queryParams.add(QueryParam("envKey", it))
            }
            // Each param is appended after any query the bootstrap URL already has, so a base
            // ending in ?a=1 becomes ?a=1&api_level=17&hl=en-US, plus envKey when a key is set.
            val miniAppBootstrapUrl = workspace.state.miniAppBootstrapUrl.let { url ->
                var mUrl = Uri.parse(url)
                queryParams.forEach { param ->
                    mUrl = mUrl.buildUpon().appendQueryParameter(param.name, param.value).build()
                }
                mUrl.toString()
            }
            // initParams from the intent win only when non-empty; otherwise the workspace's
            // initialization params are converted. The version is fixed to WORKSPACE on this path.
            val context = RalrirelAppContext(
                slug = workspace.state.slug,
                url = miniAppBootstrapUrl,
                version = "WORKSPACE",
                type = RalrirelAppOpenType.WORKSPACE,
                initParams = intent.initParams?.takeIf { it.size() != 0 } ?: InitParamsConverter.convert(workspace.state.initializationParams),
                appGroup = (
                    workspace.state.appGroupId?.let { appGroup ->
                        AppGroupModel(appGroup)
                    }
                )
            )

            // The decoded cid doubles as the ALB cookie.
            RalrirelAppPlayerInput(
                openType = RalrirelAppOpenType.WORKSPACE,
                uri = miniAppBootstrapUrl,
                albCookie = cid,
                ralrirelAppContext = context
            )
        } catch (exception: Exception) {
            // Any failure, such as a non-String context or a bad Base64 cid, ends here with one
            // generic message.
            Log.e(TAG, "cannot.get.workspace.mini.app.data", exception)
            throw Exception("cannot.get.workspace.mini.app.data")
        }
    }

    /**
     * Finds the published app config whose slug or slug alias matches the intent's action, and
     * builds a launch input, possibly for a split-test version.
     */
    suspend fun loadPublishedInput(
        intent: OpenRalrirelAppIntent
    ): RalrirelAppPlayerInput {
        return try {
            val slug = intent.action
            // The environment config is fetched on the IO dispatcher. A null config or no matching
            // app throws, and that message is replaced by the catch below.
            val config = withContext(Dispatchers.IO) { FetchEnvironmentConfig(superApp, false)() }.let { config ->
                config?.apps?.firstOrNull {
                    it.slug == slug || it.slugAlias?.contains(slug) == true
                } ?: throw Exception("invalid.mini-app.slug")
            }
            val version = pickSplitVersion(config)
            val queryParams = mutableListOf(
                QueryParam("api_level", "17"),
                QueryParam("hl", superApp.superAppContext?.forceLanguage ?: Locale.getDefault().toLanguageTag()),
            )
            // envKey is appended only for apps marked development, unlike the workspace path,
            // which appends it whenever a key is set.
            if (config.development == true) {
                superApp.superAppContext?.environmentKey?.let {
                    queryParams.add(QueryParam("envKey", it))
                }
            }
            // A chosen split version's URL overrides the config URL.
            val url = version?.url ?: config.url
            val miniAppUrl = url.let { url ->
                var mUrl = Uri.parse(url)
                queryParams.forEach { param ->
                    mUrl = mUrl.buildUpon().appendQueryParameter(param.name, param.value).build()
                }
                mUrl.toString()
            }
            // Once a workspace load has enabled the multi-workspace context, published apps also
            // open as WORKSPACE.
            val type: RalrirelAppOpenType = RalrirelAppOpenType.RUN.let { initialType ->
                if (superApp.superAppContext?.multiWorkspaceContext?.enabled == true) {
                    RalrirelAppOpenType.WORKSPACE
                } else {
                    initialType
                }
            }
            // The version falls back from the split version to the config version, then to 0.0.0.
            val context = RalrirelAppContext(
                slug = config.slug,
                url = miniAppUrl,
                version = version?.version ?: config.version ?: "0.0.0",
                type = type,
                initParams = intent.initParams,
                appGroup = config.appGroup,
            )

            // The ALB cookie and theme come from the shared superAppContext, not from the fetched
            // config.
            RalrirelAppPlayerInput(
                openType = type,
                uri = miniAppUrl,
                albCookie = superApp.superAppContext?.multiWorkspaceContext?.albCookie,
                ralrirelAppContext = context,
                theme = superApp.superAppContext?.theme
            )
        } catch (exception: Exception) {
            Log.e(TAG, "cannot.get.published.mini.app.data", exception)
            throw Exception("cannot.get.published.mini.app.data")
        }
    }

    /**
     * Picks a split-test version with probability in proportion to its weight. No versions or a
     * zero total weight returns null, and the caller then uses the config URL and version.
     */
    private fun pickSplitVersion(config: RalrirelAppOnConfigure): SplitVersion? {
        val versions = config.splitTest?.versions
        val total = versions?.sumOf {
            it.weight
        }
        if (versions == null || total == null || total == 0) return null
        val generatedNumber = SplitRandomizer.nextInt(SeedProvider.get(), total)
        Log.d(TAG, "split generatedNumber($generatedNumber)")
        var sumWeights: Int = 0
        // First version whose cumulative weight exceeds the generated number
        val version = versions.find {
            // For weights 2, 3 and 5 and a generated number of 4, the running sums are 2 then 5,
            // so the second version is picked. A number at or above the total matches none and
            // gives null.
            sumWeights += it.weight
            generatedNumber < sumWeights
        }
        version?.let {
            Log.d(TAG, "split opening.version(${it.version})")
        }
        return version
    }
}
