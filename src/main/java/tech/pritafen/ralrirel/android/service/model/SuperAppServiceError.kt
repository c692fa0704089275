package tech.pritafen.ralrirel.android.service.model

/** An error whose [details] reach the mini-app page as the rejection value. */
class SuperAppServiceError(
    val details: Any?
) : Exception(details.toString())
