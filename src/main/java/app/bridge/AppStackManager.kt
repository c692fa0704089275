package app.bridge

import app.ralrirel.RalrirelSuperApp
import java.util.Stack
import tech.pritafen.ralrirel.android.models.InternalRunInput
import tech.pritafen.ralrirel.android.models.OpenInput
import tech.pritafen.ralrirel.android.service.model.CloseRalrirelAppOptions

class AppStackManager(private val superApp: RalrirelSuperApp) {

    private val stack = Stack<AppOnStack>()

    suspend fun openApp(input: OpenInput){
        if(input.resetStack && input.restorationContext != null){
            throw Exception("Ralrirel.RalrirelAppStackErrors.invalidConfigResetAndRestorationContext")
        }
        this.superApp.machineContext.currentActivity?.let { activity->
            this.superApp.openOnCurrentNativeView(
                InternalRunInput(
                    activity = activity,
                    slug = input.slug,
                    initParams = input.initParams
                )
            )
        }

        if(input.restorationContext != null){
            val current = stack.pop()
            if(current != null){
                current.restorationContext = input.restorationContext
                stack.push(current)
            }
        }

        if(input.resetStack){
            stack.clear()
        }

        stack.push(
            AppOnStack(
                slug = input.slug,
                initParams = input.initParams
            )
        )
    }

    suspend fun closeApp(options: CloseRalrirelAppOptions?){
        if(this.stack.size < 2 || options?.closeStack == true){
            this.superApp.closeNativeView()
            stack.clear()
            return
        }

        stack.pop()?.let {
            this.stack.peek()?.let {nextApp->
                this.superApp.machineContext.currentActivity?.let { activity->
                    this.superApp.openOnCurrentNativeView(
                        InternalRunInput(
                            activity = activity,
                            slug = nextApp.slug,
                            initParams = nextApp.restorationContext,
                            deeplink = nextApp.deeplink,
                            workspaceId = nextApp.workspaceId
                        )
                    )
                }
            }
        }
    }
}
