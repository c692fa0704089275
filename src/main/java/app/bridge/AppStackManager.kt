/*
 * Keeps a stack of opened apps shown on one native view, with the top entry being the app on
 * screen. openApp renders the requested slug and then records it, optionally saving a restoration
 * context on the previous top entry or clearing the stack first. closeApp pops the top entry and
 * re-renders the new top with its saved parameters. When fewer than two entries remain, or
 * closeStack is set, it closes the view and empties the stack instead.
 */
package app.bridge

import app.ralrirel.RalrirelSuperApp
import java.util.Stack
import tech.pritafen.ralrirel.android.models.InternalRunInput
import tech.pritafen.ralrirel.android.models.OpenInput
import tech.pritafen.ralrirel.android.service.model.CloseRalrirelAppOptions

class AppStackManager(private val superApp: RalrirelSuperApp) {

    internal val stack = Stack<RalrirelAppOnStack>()

    suspend fun openApp(input: OpenInput){
        // Both options together are rejected, because clearing the stack would discard the entry
        // that the restoration context is about to be saved on.
        if(input.resetStack && input.restorationContext != null){
            throw Exception("Ralrirel.RalrirelAppStackErrors.invalidConfigResetAndRestorationContext")
        }
        // When there is no activity, nothing is rendered, but the stack is still updated below.
        this.superApp.machineContext.uiActivity?.let { activity->
            this.superApp.openOnCurrentNativeView(
                InternalRunInput(
                    context = activity,
                    slug = input.slug,
                    initParams = input.initParams
                )
            )
        }

        if(input.restorationContext != null){
            // Takes off the current top entry, stores the context on it and pushes it back, so
            // closeApp can later reopen it with that context.
            val current = stack.removeLastOrNull()
            if(current != null){
                current.restorationContext = input.restorationContext
                stack.push(current)
            }
        }

        if(input.resetStack){
            stack.clear()
        }

        // initParams are kept as the new entry's restorationContext, so returning to it later
        // reruns it with the same parameters.
        stack.push(
            RalrirelAppOnStack(
                slug = input.slug,
                restorationContext = input.initParams
            )
        )
    }

    suspend fun closeApp(options: CloseRalrirelAppOptions?){
        // With one entry or none, there is no app to go back to, so the whole native view closes.
        if(this.stack.size < 2 || options?.closeStack == true){
            this.superApp.closeNativeView()
            stack.clear()
            return
        }

        // Example: with stack [A, B], pop removes B, then A is reopened with A.restorationContext,
        // leaving [A]. Because size is at least 2 here, peek finds an entry.
        stack.pop()?.let {
            this.stack.peek()?.let {nextApp->
                this.superApp.machineContext.uiActivity?.let { activity->
                    this.superApp.openOnCurrentNativeView(
                        InternalRunInput(
                            context = activity,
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
